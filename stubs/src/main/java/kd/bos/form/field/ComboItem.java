package kd.bos.form.field;

/**
 * Stand-in for the host platform: one option of a combo box, known by its value (the store is
 * schemaless, so there are no captions apart from the value).
 */
public class ComboItem {

    private final String value;

    public ComboItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
