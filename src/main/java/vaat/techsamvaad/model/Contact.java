/*
 * Holds a display name and phone number for one phone row from the device contacts; both are set
 * once in the constructor and have no setters.
 */
package vaat.techsamvaad.model;

public class Contact {
    private String name;
    private String phone;
    public Contact(String name, String phone) {
        this.name = name; this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
