/*
 * A city with an id and a name; sorting a list of them orders it by name.
 */
package jdj.app.dondepedimos.entities;

/**
 * A city of the directory, ordered by name.
 */
public class Ciudad implements Comparable<Ciudad> {
    private String id;
    private String nombre;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public int compareTo(Ciudad otra) {
        // Case-sensitive String order; a null name on either side throws NullPointerException.
        return nombre.compareTo(otra.getNombre());
    }
}
