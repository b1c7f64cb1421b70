package kd.fi.fa.business.enums.changemode;

/**
 * Type of a change mode (fa_changemode.type): an increase or a decrease of assets.
 */
public enum ChangeModeTypeEnum {
    ADD("ADD"), REDUCE("REDUCE");

    private final String value;

    ChangeModeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
