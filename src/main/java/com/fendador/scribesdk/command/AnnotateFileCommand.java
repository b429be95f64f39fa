package com.fendador.scribesdk.command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Class AnnotateFileCommand.
 */
@SuppressWarnings("UnusedDeclaration")
public class AnnotateFileCommand extends ScribeDataCommand {

    //annotationType, in the range of INT8U from 0x0 to 0xFF.
    /**
     * The m annotation type.
     */
    private int annotationType;

    //FitEvent enum type.
    /**
     * The m fit event.
     */
    private FitEvent fitEvent;


    /**
     * The Enum FitEvent.
     */
    public static enum FitEvent {
        /**
         * Each constant carries the event number that getPayload writes as one byte.
         */
        TIMER(0),
        WORKOUT(3),
        LAP(9),
        TIME_MARKER(52);

        private final int value;
        private FitEvent(int value) {
            this.value = value;
        }


        /**
         * Gets the value.
         *
         * @return the value
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * The Enum FitEventType.
     */
    public static enum FitEventType {
        /**
         * Values are the byte sent on the wire. STOP and MARKER_TYPE_1 both send 1, so the device
         * receives the same byte for either.
         */
        START(0),
        STOP(1),
        MARKER_TYPE_1(1),
        MARKER_TYPE_2(2),
        MARKER_TYPE_3(3);

        private final int value;
        private FitEventType(int value) {
            this.value = value;
        }

        /** @return the value */
        public int getValue() {
            return value;
        }
    }

    //fitEventType enum type
    /**
     * The m fit event type.
     */
    private FitEventType fitEventType;

    //eventGroup, in the range of INT8U from 0x0 to 0xFF.
    /**
     * The m event group.
     */
    private int eventGroup;


    //annotationData1, in the range of INT32U from 0x0 to 0xFFFFFFFF.
    /**
     * The m annotation data1.
     */
    private int annotationData1;

    //annotationData2, in the range of INT16U from 0x0 to 0xFFFF.
    /**
     * The m annotation data2.
     */
    private int annotationData2;

    /**
     * Instantiates a new annotate file command.
     *
     * @param annotationType the annotation type
     * @param fitEvent the fit event
     * @param fitEventType the fit event type
     * @param eventGroup the event group
     * @param annotationData1 the annotation data1
     * @param annotationData2 the annotation data2
     */
    public AnnotateFileCommand(int annotationType, FitEvent fitEvent,
            FitEventType fitEventType, int eventGroup, int annotationData1, int annotationData2) {

        // Values are stored as given, with no check against the ranges in the field comments;
        // getPayload keeps only the low bits that fit each field.
        super(ScribeCommandType.ANNOTATE_FILE);

        this.annotationType = annotationType;
        this.fitEvent = fitEvent;
        this.fitEventType = fitEventType;
        this.eventGroup = eventGroup;
        this.annotationData1 = annotationData1;
        this.annotationData2 = annotationData2;
    }

    /* (non-Javadoc)
     * @see com.fendador.scribesdk.command.ScribeDataCommand#getPayload()
     */
    @Override
    public byte[] getPayload() {
        // Layout, 11 bytes: code, annotation type, event, event type and group as one byte each,
        // then data1 as 4 bytes and data2 as 2 bytes.
        ByteBuffer bb = ByteBuffer.wrap(new byte[11]);
        bb.put((byte)getCommandCode());
        bb.put((byte)this.annotationType);
        // fitEvent and fitEventType must be non-null, or this throws NullPointerException.
        bb.put((byte) this.fitEvent.getValue());
        bb.put((byte) this.fitEventType.getValue());
        bb.put((byte)this.eventGroup);
        // The byte order must switch before the multi-byte fields; the single bytes above do not
        // depend on it. Example: data1 0x01020304 goes out as 04 03 02 01.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(this.annotationData1); // TODO: make unsigned
        // The cast keeps the low 16 bits, so 0x12345 is sent as 45 23.
        bb.putShort((short) this.annotationData2); // TODO: make unsigned
        return bb.array();
    }

    /**
     * Gets the annotation data1.
     *
     * @return the annotation data1
     */
    public int getAnnotationData1() {
        return annotationData1;
    }

    /**
     * Gets the annotation data2.
     *
     * @return the annotation data2
     */
    public int getAnnotationData2() {
        return annotationData2;
    }

    /**
     * Gets the annotation type.
     *
     * @return the annotation type
     */
    public int getAnnotationType() {
        return annotationType;
    }

    /**
     * Gets the event group.
     *
     * @return the event group
     */
    public int getEventGroup() {
        return eventGroup;
    }

    /**
     * Gets the fit event.
     *
     * @return the fit event
     */
    public FitEvent getFitEvent() {
        return fitEvent;
    }

    /**
     * Gets the fit event type.
     *
     * @return the fit event type
     */
    public FitEventType getFitEventType() {
        return fitEventType;
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("AnnotateFileCommand {" + "\n");
        // Masking prints the byte as sent: an annotation type of 300 shows as 44.
        buf.append("  mAnnotationType: " + (0xFF & this.annotationType) + "\n" + ";");
        buf.append("  mFitEvent: " + this.fitEvent + "\n" + ";");
        buf.append("  mFitEventType: " + this.fitEventType + "\n" + ";");
        buf.append("  mEventGroup: " + (0xFF & this.eventGroup) + "\n" + ";");
        buf.append("  mAnnotationData1: " + (0xFFFFFFFF & this.annotationData1) + "\n" + ";");
        buf.append("  mAnnotationData2: " + (0xFFFF & this.annotationData2) + "\n");
        buf.append("}");
        return buf.toString();
    }
}
