/*
 * SAX handler that builds a FormDynamic while the document streams past. An info element sets the
 * form's name, version and id, and a section element sets the section name given to every field
 * after it. A field element appends a new Field. Options and option elements attach to whichever
 * field was appended last, so they must come after a field; otherwise get(size - 1) fails on an
 * empty list.
 */
package XML;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLDynamicFormHandler extends DefaultHandler
{

	private FormDynamic _form;
	private String _section;
	
	public XMLDynamicFormHandler ()
	{
		
	}
	
	// PUBLIC GETTERS
	public FormDynamic getForm(){return _form;}
	// ************************
	
	@Override
	public void startDocument() throws SAXException
	{
		// Resets state at each document start, so a reused handler never carries fields or a
		// section over.
		_section = "";
		_form = new FormDynamic();
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {
		super.startElement(namespaceURI, localName, qName, atts);
		
		// Element names are compared case-sensitively; any other element is ignored, along with
		// its attributes.
		if (localName.equals("info"))
		{
			_form.setName(atts.getValue("name"));
			_form.setVersion(Integer.parseInt(atts.getValue("version")));
			_form.setId(Integer.parseInt(atts.getValue("id")));
		}
		else if (localName.equals("section"))
		{
			// The current section lasts until the next section element; fields before any section
			// get "".
			_section = atts.getValue("name");
		}
		else if (localName.equals("field"))
		{
			FormDynamic.Field field = new FormDynamic.Field();
			field.setId(Integer.parseInt(atts.getValue("id")));
			field.setName(atts.getValue("name"));
			field.setType( Integer.parseInt(atts.getValue("type")) );
			// Only the exact text "true" gives true, so "TRUE" gives false. If required or ispdi
			// is absent, equals is called on null and the parse fails.
			field.setRequired(atts.getValue("required").equals("true") ? true : false );
			field.setPDI(atts.getValue("ispdi").equals("true") ? true : false );
			field.setHelp(atts.getValue("help"));
			// maxlength is optional; when it is absent the field keeps 0.
			if (atts.getValue("maxlength") != null)
				field.setMaxLength(Integer.parseInt(atts.getValue("maxlength")));
			field.setSection(_section);
			
			if ( atts.getValue("nombreinterno") != null )
			field.setInternalName ( atts.getValue("nombreinterno") );
			
			// An absent or empty assigncte both leave the field at "".
			if ( atts.getValue("assigncte") != null )
			{
				if ( atts.getValue("assigncte").length() > 0 )
				field.setAssignCte(atts.getValue("assigncte"));
				else
				field.setAssignCte("");	
			}
			
			if ( atts.getValue("autogenerate") != null )
			field.setAutoGenerate(atts.getValue("autogenerate").equals("true") ? true : false );
			
			_form.getFields().add(field);
		}
		else if (localName.equals("options"))
		{
			FormDynamic.FieldOptions fo = new FormDynamic.FieldOptions();
			fo.setDefaultIndex(Integer.parseInt(atts.getValue("defaultIndex")));
			fo.setUseIndicativeText( (atts.getValue("useIndicativeText").equals("true") ? true : false ));
			fo.setIndicativeText(atts.getValue("indicativeText"));
			// Replaces the default FieldOptions of the last field added. Its defaultIndex and
			// useIndicativeText attributes must be present, or the parse fails.
			_form.getFields().get(_form.getFields().size() - 1).setOptions(fo);
		}
		else if (localName.equals("option"))
		{
			FormDynamic.NameValue nv = new FormDynamic.NameValue();
			nv.setName(atts.getValue("name"));
			nv.setValue( atts.getValue("value") );
			// Adds to the options of the last field. If that field had no options element, the
			// item goes into its default FieldOptions.
			_form.getFields().get(_form.getFields().size() - 1).getOptions().getItems().add(nv);
		}
		
	}
	
	// ************************
}
