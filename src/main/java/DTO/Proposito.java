/*
 * Plain data holder for a record with an int ID, a separate long _id, a code and a description,
 * each set and read through a matching accessor pair.
 */
package DTO;

public class Proposito {

	private int ID;
	private long _id;
	private String Code;
	private String Description;
	
	public void setID ( int ID )
	{
		this.ID = ID;
	}
	
	public void set_id ( long _id )
	{
		this._id = _id;
	}
	
	public void setCode ( String Code )
	{
		this.Code = Code;
	}
	
	public void setDescription ( String Description )
	{
		this.Description = Description;
	}
	
	
	public int getID ()
	{
		return ID;
	}
	
	public long get_id ()
	{
		return _id;
	}
	
	public String getCode ()
	{
		return Code;
	}
	
	public String getDescription ()
	{
		return Description;
	}
	
	
}
