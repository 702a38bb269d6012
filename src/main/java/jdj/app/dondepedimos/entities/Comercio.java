/*
 * A business record whose eleven fields are all Strings, so the whole object serializes and can
 * travel in an ArrayList as an Intent extra; instances compare by name, so sorting a list orders
 * it alphabetically.
 */
package jdj.app.dondepedimos.entities;

import java.io.Serializable;

/**
 * A delivery business of the directory, ordered by name. It travels to ResultActivity in a Bundle.
 */
public class Comercio implements Serializable, Comparable<Comercio> {
    private String id;
    private String nombre;
    private String direccion;
    private String path_logo;
    /**
     * The tests store the text "null" here when only tel2 holds a number.
     */
    private String tel;
    private String tel2;
    /**
     * The call count, kept as text; the tests read it back with Integer.parseInt, which throws on
     * anything but digits.
     */
    private String cantLlamas;
    /**
     * Free text of what the business offers; the tests' searches match their words against it.
     */
    private String servicios;
    private String compCelular;
    /**
     * The tests fill this with a Ciudad id, not a city name.
     */
    private String ciudad;
    private String email;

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

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getPath_logo() {
        return path_logo;
    }

    public void setPath_logo(String path_logo) {
        this.path_logo = path_logo;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getTel2() {
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public String getCantLlamas() {
        return cantLlamas;
    }

    public void setCantLlamas(String cantLlamas) {
        this.cantLlamas = cantLlamas;
    }

    public String getServicios() {
        return servicios;
    }

    public void setServicios(String servicios) {
        this.servicios = servicios;
    }

    public String getCompCelular() {
        return compCelular;
    }

    public void setCompCelular(String compCelular) {
        this.compCelular = compCelular;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public int compareTo(Comercio otro) {
        // Same rule as Ciudad: case-sensitive, and a null name on either side throws
        // NullPointerException.
        return nombre.compareTo(otro.getNombre());
    }
}
