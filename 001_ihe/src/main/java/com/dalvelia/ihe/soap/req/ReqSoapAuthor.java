package com.dalvelia.ihe.soap.req;

/**
 * XDS Author
 *
 */
public class ReqSoapAuthor
                extends ReqSoapClassification {

    private ReqSoapSlot person;

    private ReqSoapSlot role;

    private ReqSoapSlot specialty;

    private ReqSoapSlot institutions;

    /**
     * Creates a new AuthorClassification from the specified parameters
     * 
     * @param classificationScheme
     * @param object
     * @param authorPerson
     */
    public ReqSoapAuthor(String classificationScheme, String object, String authorPerson) {
        super(classificationScheme, object, "");

        if (authorPerson == null) {
            throw new IllegalArgumentException("authorPerson is required");
        }
        add(this.person = new ReqSoapSlot("authorPerson", authorPerson));
    }

    /**
     * Creates a new AuthorClassification from the specified parameters
     * 
     * @param classificationScheme
     * @param object
     * @param authorPerson
     * @param role
     * @param institutions
     * @param specialty
     */
    public ReqSoapAuthor(String classificationScheme, String object, String authorPerson,
                    String role, String[] institutions, String specialty) {
        this(classificationScheme, object, authorPerson);
        if (role != null) {
            this.setRole(role);
        }
        if (institutions != null) {
            this.addInstitutions(institutions);
        }
        if (specialty != null) {
            this.setSpecialty(specialty);
        }
    }

    public ReqSoapAuthor(ReqSoapAuthor reqSoapAuthor) {
        this(reqSoapAuthor.getClassificationScheme(), reqSoapAuthor.getClassifiedObject(),
                        reqSoapAuthor.getPerson(), reqSoapAuthor.getRole(),
                        reqSoapAuthor.getInstitutions(), reqSoapAuthor.getSpecialty());
    }

    /**
     * @return the first Person
     */
    public String getPerson() {
        return person.getFirstValue();
    }

    /**
     * @return the Persons
     */
    public String[] getPersons() {
        return person.getValues();
    }

    /**
     * Sets the author Person, replaces existing
     * @param authorPerson
     * @return
     */
    public ReqSoapAuthor setPerson(String authorPerson) {
        this.person.setValue(authorPerson);
        return this;
    }

    /**
     * Sets the author role, replaces existing
     * @param authorRole
     * @return
     */
    public ReqSoapAuthor setRole(String authorRole) {
        if (this.role == null) {
            add(this.role = new ReqSoapSlot("authorRole", authorRole));
        } else {
            this.role.setValue(authorRole);
        }
        return this;
    }

    /**
     * Removes the Role
     */
    public ReqSoapAuthor clearRole() {
        remove(this.role);
        this.role = null;

        return this;
    }

    /**
     * Sets the author specialty, replaces existing
     * @param authorSpecialty
     * @return
     */
    public ReqSoapAuthor setSpecialty(String authorSpecialty) {
        if (this.specialty == null) {
            add(this.specialty = new ReqSoapSlot("authorSpecialty", authorSpecialty));
        } else {
            this.specialty.setValue(authorSpecialty);
        }
        return this;
    }

    /**
     * Removes the specialty
     */
    public ReqSoapAuthor clearSpecialty() {
        this.remove(this.specialty);
        this.specialty = null;

        return this;
    }

    /**
     * @return the first Institution, null if none
     */
    public String getInstitution() {
        if (this.institutions == null) {
            return null;
        }
        return this.institutions.getFirstValue();
    }

    /**
     * @return the Institutions, null if none available
     */
    public String[] getInstitutions() {
        if (this.institutions == null) {
            return null;
        }

        return this.institutions.getValues();
    }

    /**
     * Adds the specified string as Institutions
     */
    public ReqSoapAuthor addInstitutions(String[] authorInstitutions) {
        if ((authorInstitutions == null) || (authorInstitutions.length <= 0)) {
            return this;
        }

        for (String current : authorInstitutions) {
            this.addInstitution(current);
        }

        return this;
    }

    /**
     * Adds the specified string as a new Institution
     */
    public ReqSoapAuthor addInstitution(String authorInstitution) {
        if (this.institutions == null) {
            add(this.institutions = new ReqSoapSlot("authorInstitution"));
        }

        this.institutions.addValue(authorInstitution);
        return this;
    }

    /**
     * Removes the Institutions
     */
    public ReqSoapAuthor clearInstitutions() {
        this.remove(this.institutions);
        this.institutions = null;

        return this;
    }

    /**
     * @return the Role, null if none
     */
    public String getRole() {
        if (this.role == null) {
            return null;
        }
        return this.role.getFirstValue();
    }

    /**
     * @return the Roles, null if none available
     */
    public String[] getRoles() {
        if (this.role == null) {
            return null;
        }
        return this.role.getValues();
    }

    /**
     * @return the Specialty, null if none
     */
    public String getSpecialty() {
        if (this.specialty == null) {
            return null;
        }
        return this.specialty.getFirstValue();
    }

    /**
     * @return the specialties, null if none available
     */
    public String[] getSpecialties() {
        if (this.specialty == null) {
            return null;
        }
        return this.specialty.getValues();
    }
}
