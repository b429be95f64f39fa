package com.fendador.runscribe.ui.optionsDialog;

/**
 * One choice of an OptionsDialog: the text shown and the value it stands for.
 */
public class OptionModel {

    private final String name;
    private final int value;

    public OptionModel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
