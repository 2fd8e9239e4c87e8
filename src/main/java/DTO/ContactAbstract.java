/*
 * Identifies a conversation party by id and type code, with an optional display name, whether or
 * not that party is a loaded contact. Equality compares id and type only.
 */
package DTO;

public class ContactAbstract {
    private int IdAbstract;
    private String TypeAbstract;
    private  String Name;

    public int getIdAbstract() {
        return IdAbstract;
    }

    public String getTypeAbstract() {
        return TypeAbstract;
    }

    public String getName() {
        return Name;
    }

    public String  getNameOrNotContact(){
        // For example, name "Ana" gives "** Ana - ** NO AGREGADO", and a null or empty name gives
        // "** NO AGREGADO".
        return getName() != null && !getName().equals("") ? "** " + getName() + " - ** NO AGREGADO" : "** NO AGREGADO";
    }

    public void setIdAbstract(int idAbstract) {
        IdAbstract = idAbstract;
    }

    public void setTypeAbstract(String typeAbstract) {
        TypeAbstract = typeAbstract;
    }

    public void setName(String name) {
        Name = name;
    }

    public ContactAbstract() {

    }
    public ContactAbstract(int IdAbstract, String TypeAbstract) {
        this.IdAbstract = IdAbstract;
        this.TypeAbstract = TypeAbstract;
    }
    public ContactAbstract(int IdAbstract, String TypeAbstract, String Name) {
        this.IdAbstract = IdAbstract;
        this.TypeAbstract = TypeAbstract;
        this.Name = Name;
    }

    /**
     * The name is ignored here, and this object's type must be non-null or the comparison throws.
     */
    public boolean equals(ContactAbstract cA){
        return getIdAbstract() == cA.getIdAbstract() && getTypeAbstract().equals(cA.getTypeAbstract());
    }
}
