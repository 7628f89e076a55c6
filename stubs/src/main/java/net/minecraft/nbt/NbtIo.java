// Stand-in for the host (Minecraft 1.20.1 with Forge 47): does only what lets this project's code run.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** The binary form of NBT: each tag as its type byte, its name and its payload. */
public final class NbtIo {
    private NbtIo() {
    }

    /** write: a compound with an empty name */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
    }

    /** read */
    public static CompoundTag m_128928_(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
    }

    /**
     * Long-array and byte-array tags have no branch here, so a compound holding one writes its
     * type byte and name with no payload, while the game writes both.
     */
    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof NumericTag number) {
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> out.writeByte(number.number().byteValue());
                case Tag.TAG_SHORT -> out.writeShort(number.number().shortValue());
                case Tag.TAG_INT -> out.writeInt(number.number().intValue());
                case Tag.TAG_LONG -> out.writeLong(number.number().longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(number.number().floatValue());
                default -> out.writeDouble(number.number().doubleValue());
            }
        } else if (tag instanceof StringTag string) {
            out.writeUTF(string.m_7916_());
        } else if (tag instanceof IntArrayTag array) {
            out.writeInt(array.m_128648_().length);
            for (int value : array.m_128648_()) {
                out.writeInt(value);
            }
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.m_7264_());
            out.writeInt(list.size());
            for (Tag element : list) {
                writePayload(element, out);
            }
        } else if (tag instanceof CompoundTag compound) {
            for (String key : compound.m_128431_()) {
                Tag value = compound.m_128423_(key);
                out.writeByte(value.m_7060_());
                out.writeUTF(key);
                writePayload(value, out);
            }
            out.writeByte(0);
        }
    }

    /**
     * Types 7 (byte array) and 12 (long array) end in the unknown-type error here, and nesting has
     * no depth limit, while the game reads both and throws past a depth of 512.
     */
    private static Tag readPayload(byte type, DataInput in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag(type, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(type, in.readShort());
            case Tag.TAG_INT: return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte next = in.readByte(); next != 0; next = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(next, in));
                }
                return compound;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
