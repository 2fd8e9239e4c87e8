/*
 * Holds a dynamic form definition read from an XML file: a name, an id, a version and an ordered
 * list of fields. Each field has a type code, a section, options and an optional image resolution.
 * Parse configures a SAX parser and runs XMLDynamicFormHandler over the file. It then takes the
 * form that the handler built, or falls back to an empty form if anything fails. The nested
 * classes are plain holders; the handler fills them while elements stream past.
 */
package XML;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class FormDynamic
{
	
	private String _name;
	private int _id;
	private int _version;
	private ArrayList<Field> _fields;

	public FormDynamic ()
	{
		_name = "";
		_id = 0;
		_version = 0;
		_fields = new ArrayList<Field>();
	}
	
	
	// PUBLIC METHOD
	public static FormDynamic Parse ( String path )
	{
		// Starts as an empty form so that every failure path returns a usable object instead of
		// null.
		FormDynamic THIS = new FormDynamic();
		
		File xmlFile = new File(path);
		

		SAXParserFactory spfactory = SAXParserFactory.newInstance();
		// The handler matches on localName, which only a namespace-aware parser fills in
		spfactory.setNamespaceAware(true);
		SAXParser parser;
		
		// Do not resolve external entities; ignored where the parser lacks these features
		try
		{
			spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
		}
		
		// Any exception is swallowed here, whether from a missing file, malformed XML or a number
		// attribute that does not parse. THIS is reassigned only after parse returns, so a failed
		// parse drops the partly built form and yields the empty one.
		try
		{
			parser = spfactory.newSAXParser();
			XMLDynamicFormHandler xdfhandler = new XMLDynamicFormHandler(); 
			parser.parse(xmlFile, xdfhandler);
			// EXTRACT
			THIS = xdfhandler.getForm();
		}
		catch (Exception e)
		{
		}
		
		// On success this is the handler's form, holding fields in document order; otherwise it
		// has name "", id 0, version 0 and no fields.
		return THIS;
	}

	
	// GETTERS AND SETTERS
	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public int getId() {
		return _id;
	}

	public void setId(int id) {
		this._id = id;
	}

	public int getVersion() {
		return _version;
	}

	public void setVersion(int version) {
		this._version = version;
	}

	public ArrayList<Field> getFields() {
		return _fields;
	}

	public void setFields(ArrayList<Field> fields) {
		this._fields = fields;
	}

	
	
	// ENUM
	public static class FieldTypes
	{
		/**
		 * Type codes are read straight from the integer "type" attribute. A number outside this
		 * list is still stored as given; UNKNOWN is only the default in a new Field.
		 */
		public static final int UNKNOWN = 0;
		public static final int TEXT = 1;
		public static final int INTEGER = 2;
		public static final int DOUBLE = 3;
		public static final int DATE_TIME = 4;
		public static final int DATE = 5;
		public static final int TIME = 6;
		public static final int OPTION = 7;
		public static final int PICTURE = 8;
		public static final int PICTURE_COLLECTION = 9;
		public static final int MEMO = 10;
		
		public static final int SIGNATURE = 11;
		
		public static final int MULTIOPTION = 12;
	}

	
	
	
	public static class NameValue
	{
		/**
		 * One choice of an option field, as a display name and a stored value.
		 */
		private String _name;
		private String _value;
		

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			this._name = name;
		}

		public String getValue() {
			return _value;
		}

		public void setValue(String value) {
			this._value = value;
		}
	}
	
	


	public static class FieldOptions
	{
		/**
		 * Defaults are index 0, no indicative text and an empty item list. The handler replaces
		 * the whole object when an options element appears.
		 */
		private int _defaultIndex;
		private boolean _useIndicativeText;
		private String _indicativeText;
		
		/**
		 * The handler appends one entry per option element, so the list keeps document order.
		 */
		private ArrayList<NameValue> _items;
		
		public FieldOptions ()
		{
			_defaultIndex = 0;
			_useIndicativeText = false;
			_indicativeText = "";
			
			_items = new ArrayList<NameValue>();
		}
		
		
		public int getDefaultIndex() {
			return _defaultIndex;
		}

		public void setDefaultIndex(int defaultIndex) {
			this._defaultIndex = defaultIndex;
		}

		public boolean isUseIndicativeText() {
			return _useIndicativeText;
		}

		public void setUseIndicativeText(boolean useIndicativeText) {
			this._useIndicativeText = useIndicativeText;
		}

		public String getIndicativeText() {
			return _indicativeText;
		}

		public void setIndicativeText(String indicativeText) {
			this._indicativeText = indicativeText;
		}

		public ArrayList<NameValue> getItems() {
			return _items;
		}

		public void setItems(ArrayList<NameValue> items) {
			this._items = items;
		}

	}

	

	/**
	 * Image settings for a field. A new Field leaves this null, and setResolution is the only way
	 * it gets a value, so readers must check for null.
	 */
	public static class FieldImageResolution
	{
		private int _resolution;
		private boolean _required;
		
		public int getResolution() {
			return _resolution;
		}

		
		public void setResolution(int resolution) {
			this._resolution = resolution;
		}

		public boolean isRequired() {
			return _required;
		}

		public void setRequired(boolean required) {
			this._required = required;
		}
	}

	
	
	public static class Field
	{
		private int _id;
		private String _name;
		private String _section;
		private int _type;
		private boolean _required;
		private boolean _PDI;
		private String _help;
		private FieldOptions _options;
		private int _maxLength;
		private FieldImageResolution _resolution;
		
		private String _internalName;
		
		private String _assignCte;
		private boolean _autoGenerate;
		
		
		/**
		 * Defaults are empty strings, type UNKNOWN, not required, maxLength 0 and a fresh
		 * FieldOptions, so getOptions is non-null unless setOptions passes null.
		 */
		public Field ()
		{
			_id=0;
			_name="";
			_section="";
			_type = FieldTypes.UNKNOWN;
			_required = false;
			_PDI = false;
			_help = "";
			_options = new FieldOptions();
			_maxLength = 0;
			// Unlike options, resolution has no default object.
			_resolution = null;
			
			_internalName = "";
			
			_assignCte = "";
			_autoGenerate = false;
		}
		
		
		public int getId() {
			return _id;
		}

		public void setId(int id) {
			this._id = id;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			this._name = name;
		}

		public String getSection() {
			return _section;
		}

		public void setSection(String section) {
			this._section = section;
		}

		public int getType() {
			return _type;
		}

		public void setType(int type) {
			this._type = type;
		}

		public boolean isRequired() {
			return _required;
		}

		public void setRequired(boolean required) {
			this._required = required;
		}

		public boolean isPDI() {
			return _PDI;
		}

		public void setPDI(boolean PDI) {
			this._PDI = PDI;
		}

		public String getHelp() {
			return _help;
		}

		public void setHelp(String help) {
			this._help = help;
		}

		public FieldOptions getOptions() {
			return _options;
		}

		public void setOptions(FieldOptions options) {
			this._options = options;
		}

		public int getMaxLength() {
			return _maxLength;
		}

		public void setMaxLength(int maxLength) {
			this._maxLength = maxLength;
		}

		public FieldImageResolution getResolution() {
			return _resolution;
		}

		public void setResolution(FieldImageResolution resolution) {
			this._resolution = resolution;
		}


		public String getInternalName() {
			return _internalName;
		}


		public void setInternalName(String internalName) {
			this._internalName = internalName;
		}


		public String getAssignCte() {
			return _assignCte;
		}


		public void setAssignCte(String assignCte) {
			this._assignCte = assignCte;
		}


		public boolean isAutoGenerate() {
			return _autoGenerate;
		}


		public void setAutoGenerate(boolean autoGenerate) {
			this._autoGenerate = autoGenerate;
		}
	}

	
	
	
}
