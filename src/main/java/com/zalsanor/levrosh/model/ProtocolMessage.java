/*
 * Builds binary packets for sensor samples and session events, each a byte array holding a 20-byte
 * header and then a type-specific payload. Every factory increments the shared sequence counter,
 * computes the packet size and lets the private constructor write the header. It then appends the
 * payload with the little-endian put helpers and passes the message to Logger.logMessage. If the
 * written length differs from the computed one, it also logs through Timber. The header embeds
 * G.g_UsrNum and G.session_number as they are at the moment of creation.
 */
package com.zalsanor.levrosh.model;

import com.zalsanor.levrosh.core.G;
import com.zalsanor.levrosh.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import timber.log.Timber;

public class ProtocolMessage {

    private static final String TAG = ProtocolMessage.class.getName();
    private static final String HRV_HEADER = "HRV";
    // magic number is: header + messageType + packetLength + packetSequenceNumber + user number + session number
    private static final int STATIC_MESSAGE_DATA_LENGTH =
            HRV_HEADER.getBytes().length + 1 + 4 + 4 + 4 + 4;

    public MessageType messageType;
    public byte[] buffer;

    /**
     * One counter serves all message types, and each factory increments it before construction, so
     * the first packet carries 1 and every header holds the new value.
     */
    private static int packetSequenceNumber = 0;

    /**
     * The buffer is sized only once, here, so each factory's packetLength must cover everything it
     * writes; the put helpers copy to fixed offsets, and copying past the end throws.
     */
    private ProtocolMessage(final MessageType type, final int length) {
        messageType = type;
        buffer = new byte[length];
        buildStaticMessageData(this, type, length);
    }

    public static ProtocolMessage createBvpMessage(final short[] processedBvp, final short[] rawBvp, final long timestamp) {
        packetSequenceNumber++;

        // Example: 10 raw and 10 processed samples give 20 + 20 + 10 + 8 = 58 bytes, because each
        // processed sample takes one byte.
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + rawBvp.length * 2 // Each sample is two bytes
                + processedBvp.length
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.BVP, packetLength);

        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;

        buffer_position += putShortArray(message.buffer, rawBvp, buffer_position);
        // Each processed sample keeps a single byte: the low byte when the platform's native order
        // is little-endian, and the high byte when it is big-endian.
        for (short processedSample : processedBvp) {
            byte aByte = (byte)(processedSample & 0xFF);
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
                aByte = (byte)((processedSample >> 8) & 0xFF);
            message.buffer[buffer_position] = aByte;
            buffer_position++;
        }
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        // A mismatch is only logged, and the message is still returned, as in every factory here.
        if (buffer_position != packetLength) {
            Timber.d("BVP message | position=" + buffer_position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTgsrMessage(final short[] tgsr, final long timestamp) {
        packetSequenceNumber++;
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + tgsr.length * 2 // Each sample is two bytes
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.TGSR, packetLength);

        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        buffer_position += putShortArray(message.buffer, tgsr, buffer_position);
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        if (buffer_position != packetLength) {
            Timber.d("TGSR message | position=" + buffer_position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTtempMessage(final short[] ttemp, final long timestamp) {
        packetSequenceNumber++;
        // Example: 4 samples give 20 + 4 * 8 + 8 = 60 bytes.
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + ttemp.length * 8 // Each sample is a double, 8 bytes
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.TTEMP, packetLength);

        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        // Each short is widened to a double and written as 8 little-endian bytes.
        for (short tempSample : ttemp) {
            buffer_position += putDouble(message.buffer, tempSample, buffer_position);
        }
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        if (buffer_position != packetLength) {
            Timber.d("TTEMP message | position=" + buffer_position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createTrespMessage(final short[] tresp, final short[] tresp2, final long timestamp) {
        packetSequenceNumber++;
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + tresp.length * 2 // Each sample is two bytes
                + tresp2.length * 2
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.TRESP, packetLength);

        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        // The two arrays are written back to back with no count between them, and only the total
        // packet length in the header covers both.
        buffer_position += putShortArray(message.buffer, tresp, buffer_position);
        buffer_position += putShortArray(message.buffer, tresp2, buffer_position);
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        if (buffer_position != packetLength) {
            Timber.d("TRESP message | position=" + buffer_position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    public static ProtocolMessage createBphegMessage(final short[] bphegData, final long timestamp) {
        ++packetSequenceNumber;
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + bphegData.length * 2 // Each sample is two bytes
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.BPHEG, packetLength);
        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        // Same layout as TGSR: little-endian 16-bit samples followed by the 8-byte timestamp.
        buffer_position += putShortArray(message.buffer, bphegData, buffer_position);
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        if (buffer_position != packetLength) {
            Timber.d("BPHEG message | position %d does not match message length %d", buffer_position, packetLength);
        }
        return message;
    }

    public static ProtocolMessage createPressureMessage(final short[] pressureData, final long timestamp) {
        ++packetSequenceNumber;
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + pressureData.length * 2 // Each sample is two bytes
                + 8; // 64 bits for timestamp

        ProtocolMessage message = new ProtocolMessage(MessageType.PRES, packetLength);
        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        // Pressure uses the same sample-then-timestamp layout, so 5 samples give 20 + 10 + 8 = 38
        // bytes.
        buffer_position += putShortArray(message.buffer, pressureData, buffer_position);
        buffer_position += putLong(message.buffer, timestamp, buffer_position);

        Logger.logMessage(message);

        if (buffer_position != packetLength) {
            Timber.d("BPHEG message | position %d does not match message length %d", buffer_position, packetLength);
        }
        return message;
    }

    public static ProtocolMessage createEventMessage(final SessionEventType type,
                                                     final long timestamp,
                                                     final int fake,
                                                     final String comment) {
        packetSequenceNumber++;
        // the comment string is not sent; its length is always written as 0
        int commentLength = 0;
        // With no comment bytes the event packet is always 20 + 4 + 8 + 4 + 4 = 40 bytes.
        int packetLength = STATIC_MESSAGE_DATA_LENGTH
                + 4 // event type 32 bits
                + 8 // 64 bits for timestamp
                + 4 // 32 bits for fake
                + 4 // 32 bits to describe length of comment string
                + commentLength;

        ProtocolMessage message = new ProtocolMessage(MessageType.SESSION_EVENT, packetLength);

        int buffer_position = STATIC_MESSAGE_DATA_LENGTH;
        // The event type is written as its full 32-bit value, whereas the message type in the
        // header keeps only one byte.
        buffer_position += putInt(message.buffer, type.getValue(), buffer_position);
        buffer_position += putLong(message.buffer, timestamp, buffer_position);
        buffer_position += putInt(message.buffer, fake, buffer_position);
        buffer_position += putInt(message.buffer, commentLength, buffer_position);

        Logger.logMessage(message);
        if (buffer_position != packetLength) {
            Timber.d("Event message | position=" + buffer_position + " does not match packetLength=" + packetLength);
        }

        return message;
    }

    /**
     * Writes the header at offset 0: the "HRV" bytes, one type byte, then packet length, sequence
     * number, user number and session number as little-endian 32-bit ints. It returns the offset
     * reached, which equals STATIC_MESSAGE_DATA_LENGTH.
     */
    private static int buildStaticMessageData(final ProtocolMessage message,
                                              final MessageType messageType,
                                              final int packetLength) {
        int buffer_position = 0;

        byte[] hrvStringBytes = HRV_HEADER.getBytes();
        System.arraycopy(hrvStringBytes, 0, message.buffer, buffer_position, hrvStringBytes.length);
        buffer_position += hrvStringBytes.length;
        // Only the low 8 bits of the type value are kept, so a value of 256 would be written as 0.
        byte typeValueByte = (byte) (messageType.getValue() & 0xff);
        message.buffer[buffer_position] = typeValueByte;
        buffer_position++;
        buffer_position += putInt(message.buffer, packetLength, buffer_position);
        buffer_position += putInt(message.buffer, packetSequenceNumber, buffer_position);
        buffer_position += putInt(message.buffer, G.g_UsrNum, buffer_position);
        buffer_position += putInt(message.buffer, G.session_number, buffer_position);

        return buffer_position;
    }

    @Override
    public String toString() {
        return "type=" + messageType + ", length=" + buffer.length + " bytes";
    }

    /**
     * Every multi-byte field goes through a buffer set to little-endian, whatever the platform's
     * native order.
     */
    private static ByteBuffer allocateByteBuffer(final int lengthBytes) {
        ByteBuffer b = ByteBuffer.allocate(lengthBytes);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b;
    }

    /**
     * Each put helper returns the number of bytes it wrote, so callers advance their offset by the
     * result.
     */
    private static int putInt(final byte[] buffer, final int intValue, final int bufferPosition) {
        ByteBuffer sourceBuffer = allocateByteBuffer(4); // Java stored value is 32 bits
        byte[] intAsBytes = sourceBuffer.putInt(intValue).array();
        System.arraycopy(intAsBytes, 0, buffer, bufferPosition, intAsBytes.length);
        return intAsBytes.length;
    }

    private static int putLong(final byte[] buffer, final long longValue, final int bufferPosition) {
        ByteBuffer sourceBuffer = allocateByteBuffer(8); // Java stored value is 64 bits
        byte[] longAsBytes = sourceBuffer.putLong(longValue).array();
        System.arraycopy(longAsBytes, 0, buffer, bufferPosition, longAsBytes.length);
        return longAsBytes.length;
    }

    private static int putDouble(final byte[] buffer, final double doubleValue, final int bufferPosition) {
        ByteBuffer sourceBuffer = allocateByteBuffer(8); // double stored as 64 bits
        byte[] doubleAsBytes = sourceBuffer.putDouble(doubleValue).array();
        System.arraycopy(doubleAsBytes, 0, buffer, bufferPosition, doubleAsBytes.length);
        return doubleAsBytes.length;
    }

    /**
     * The short view takes the byte buffer's little-endian order when it is created, so each
     * sample is written low byte first; an empty array writes and returns 0.
     */
    private static int putShortArray(final byte[] buffer, final short[] data, final int bufferPosition) {
        ByteBuffer sourceBuffer = allocateByteBuffer(data.length * 2);
        ShortBuffer shortBuffer = sourceBuffer.asShortBuffer();
        shortBuffer.put(data);
        byte[] shortArrayBytes = sourceBuffer.array();
        System.arraycopy(shortArrayBytes, 0, buffer, bufferPosition, shortArrayBytes.length);
        return shortArrayBytes.length;
    }
}
