/*
 * Pairs an id with a type code and passes each persistence call to the static methods of
 * DS_TypeToSend. Save, Delete, DeleteAll, get and getAll each forward to the matching method
 * there. type starts at 0, which matches none of the TYPE_ constants, until setType is called.
 */
package DTO;

import db_utils.DS_TypeToSend;

import java.util.ArrayList;

import utils.Ex;

public class TypeToSend {

	public final static int TYPE_NONE = 1;
	public final static int TYPE_RECIVIDO = 2;
	public final static int TYPE_LEIDO = 3;
	public final static int TYPE_AMBOS = 4;
	
	
	private long id;
	private int type; 
	
	public TypeToSend ( long id )
	{
		this.id = id; 
	}
	
	public long getId ()
	{
		return id;
	}
	
	public int getType ()
	{
		return type;
	}
	
	public void setId ( long id )
	{
		this.id = id;
	}
	
	public void setType ( int type )
	{
		this.type = type;
	}
	
	
	public void Save ()
	{
		DS_TypeToSend.Save( this );
	}
	
	public void Delete ()
	{
		DS_TypeToSend.delete(this);
	}
	
	
	public static void DeleteAll()
	{
		DS_TypeToSend.deleteAll();
	}
	
	public static TypeToSend get ( int id )
	{
		return DS_TypeToSend.get(id);
	}
	
	
	/**
	 * A failure in DS_TypeToSend.getAll is reported through Ex.onError and then null is returned,
	 * so callers must check for null.
	 */
	public static ArrayList<TypeToSend> getAll ()
	{
		try {
			return DS_TypeToSend.getAll();	
		} catch ( Exception e ){
		Ex.onError(e);
		return null;
		}		
	}
}
