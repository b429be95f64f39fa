/*
 * Builds a two-byte SLEEP_MODE payload: the code followed by the chosen mode's value.
 */
package com.fendador.scribesdk.command;

public class SleepModeCommand extends ScribeDataCommand {
    private SleepMode mSleepMode;

    public SleepModeCommand(SleepMode mode) {
        super(ScribeCommandType.SLEEP_MODE);
        mSleepMode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] {
                (byte) getCommandCode(),
                (byte) mSleepMode.getValue()
        };
    }

    @Override
    public String toString() {
        return "SleepModeCommand {\n" +
                "  mSleepMode: " + mSleepMode + "\n" +
                "}";
    }

    /**
     * getValue is sent as the second payload byte, so every value must fit in one byte, as all
     * three do.
     */
    public enum SleepMode {
        WAKE_UP(0),
        MOTION_SLEEP(1),
        TRAVEL_SLEEP(2);

        private final int mValue;

        SleepMode(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }
}
