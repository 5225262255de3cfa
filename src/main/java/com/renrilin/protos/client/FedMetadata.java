/*
 * Defines an immutable protocol-buffer message with 18 optional fields (two enums, five int64
 * values and eleven strings), the two numbered enums those enum fields use, and the descriptor
 * plumbing that ties them to a schema. Messages are made either by the parsing constructor,
 * reached through PARSER and the parseFrom overloads, or by Builder.buildPartial. They go back to
 * bytes through getSerializedSize and writeTo. Message and Builder each keep one int of has-bits,
 * where field number n uses bit 1 << (n - 1), and hold each string field as either a String or a
 * UTF-8 ByteString that is converted lazily on access. The outer class's static initializer must
 * run before any descriptor lookup, because the enums, the message and the field-accessor table
 * all find their descriptors by position inside the file descriptor it builds.
 */
package com.renrilin.protos.client;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

/**
 * Static holder for the enums, the message class and the file-level descriptor state; all members
 * are static or nested, and the private constructor below keeps it from being instantiated.
 */
public final class FedMetadata {
  private FedMetadata() {}
  /**
   * The body is empty, so passing a registry here leaves it unchanged; it exists so callers can
   * treat this holder like any other schema holder when preparing an ExtensionRegistry for
   * parsing.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Protobuf enum {@code com.renrilin.protos.client.BusType}
   */
  public enum BusType
      implements ProtocolMessageEnum {
    /**
     * <code>USB = 0;</code>
     */
    USB(0, 0),
    /**
     * <code>PCI = 1;</code>
     */
    PCI(1, 1),
    /**
     * <code>SATA = 2;</code>
     */
    SATA(2, 2),
    /**
     * <code>FIREWIRE = 3;</code>
     */
    FIREWIRE(3, 3),
    /**
     * <code>THUNDERBOLT = 4;</code>
     */
    THUNDERBOLT(4, 4),
    /**
     * <code>SCSI = 5;</code>
     */
    SCSI(5, 5),
    /**
     * <code>SD = 6;</code>
     */
    SD(6, 6),
    /**
     * <code>NOT_KNOWN = 7;</code>
     */
    NOT_KNOWN(7, 7),
    /**
     * Each constant above passes (index, number): index is its position in the enum descriptor's
     * value list, read by getValueDescriptor, and number is what goes on the wire, read by
     * getNumber; for every BusType constant the two are equal, 0 through 7, so reordering
     * constants would break the index-based lookups.
     */
    ;

    /**
     * <code>USB = 0;</code>
     */
    public static final int USB_VALUE = 0;
    /**
     * <code>PCI = 1;</code>
     */
    public static final int PCI_VALUE = 1;
    /**
     * <code>SATA = 2;</code>
     */
    public static final int SATA_VALUE = 2;
    /**
     * <code>FIREWIRE = 3;</code>
     */
    public static final int FIREWIRE_VALUE = 3;
    /**
     * <code>THUNDERBOLT = 4;</code>
     */
    public static final int THUNDERBOLT_VALUE = 4;
    /**
     * <code>SCSI = 5;</code>
     */
    public static final int SCSI_VALUE = 5;
    /**
     * <code>SD = 6;</code>
     */
    public static final int SD_VALUE = 6;
    /**
     * <code>NOT_KNOWN = 7;</code>
     */
    public static final int NOT_KNOWN_VALUE = 7;


    /**
     * Returns the wire number, not the ordinal; writeTo and getSerializedSize on the message use
     * this, so for SCSI the encoder writes 5.
     */
    public final int getNumber() { return value; }

    /**
     * Maps a wire number back to a constant; the parsing constructor depends on the null result
     * for numbers outside 0..7 to divert such values into the unknown-field set instead of storing
     * them.
     */
    public static BusType valueOf(int value) {
      switch (value) {
        case 0: return USB;
        case 1: return PCI;
        case 2: return SATA;
        case 3: return FIREWIRE;
        case 4: return THUNDERBOLT;
        case 5: return SCSI;
        case 6: return SD;
        case 7: return NOT_KNOWN;
        // Any number not listed, for example 8 or -1, yields null rather than an exception, so
        // callers must null-check before using the result.
        default: return null;
      }
    }

    /**
     * Exposes the number-to-constant lookup as the library's EnumLiteMap so generic code can
     * resolve wire numbers without knowing this enum's type.
     */
    public static Internal.EnumLiteMap<BusType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * The anonymous map only forwards to valueOf(int), so it inherits the same rule of returning
     * null for unlisted numbers.
     */
    private static Internal.EnumLiteMap<BusType>
        internalValueMap =
          new Internal.EnumLiteMap<BusType>() {
            public BusType findValueByNumber(int number) {
              return BusType.valueOf(number);
            }
          };

    /**
     * Uses the constructor's index, not the wire number, to pick the value descriptor, so the
     * constant order here must match the value order in the enum descriptor.
     */
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    /**
     * Reads enum type 0 of the outer file descriptor; BusType must stay first among the file's
     * enum types or this resolves to the wrong enum.
     */
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      return FedMetadata.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once because values() returns a fresh array on every call;
     * valueOf(EnumValueDescriptor) indexes into this copy.
     */
    private static final BusType[] VALUES = values();

    /**
     * Converts a reflective value descriptor back to a constant; the identity check ensures a
     * descriptor from another enum, even one with the same numbers, is refused rather than
     * silently mapped.
     */
    public static BusType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // Compares descriptors by reference, which works because getDescriptor always returns the
      // single instance held by the outer file descriptor.
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Indexing by descriptor position assumes VALUES is in descriptor order; for example a
      // descriptor with index 3 returns FIREWIRE.
      return VALUES[desc.getIndex()];
    }

    /**
     * Position in the descriptor's value list; only getValueDescriptor reads it.
     */
    private final int index;
    /**
     * Number written on the wire; only getNumber reads it.
     */
    private final int value;

    /**
     * Enum constructors are implicitly private; the two arguments are kept separate so index and
     * wire number could diverge without changing the lookups.
     */
    private BusType(int index, int value) {
      this.index = index;
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.renrilin.protos.client.BusType)
  }

  /**
   * Protobuf enum {@code com.renrilin.protos.client.FEDtoFFSEventType}
   */
  public enum FEDtoFFSEventType
      implements ProtocolMessageEnum {
    /**
     * <code>EXTERNAL_DEVICE = 0;</code>
     */
    EXTERNAL_DEVICE(0, 0),
    /**
     * <code>APPLICATION_EXFILTRATION = 1;</code>
     */
    APPLICATION_EXFILTRATION(1, 1),
    /**
     * Each constant above passes (index, number); both are 0 for EXTERNAL_DEVICE and 1 for
     * APPLICATION_EXFILTRATION, and the index must match the order in the enum descriptor.
     */
    ;

    /**
     * <code>EXTERNAL_DEVICE = 0;</code>
     */
    public static final int EXTERNAL_DEVICE_VALUE = 0;
    /**
     * <code>APPLICATION_EXFILTRATION = 1;</code>
     */
    public static final int APPLICATION_EXFILTRATION_VALUE = 1;


    /**
     * Wire number of the constant; the message writes it for field 1 when that field's has-bit is
     * set.
     */
    public final int getNumber() { return value; }

    /**
     * Same rule as BusType.valueOf(int): 0 and 1 map to constants, every other number returns null
     * so the parser can keep it as an unknown varint.
     */
    public static FEDtoFFSEventType valueOf(int value) {
      switch (value) {
        case 0: return EXTERNAL_DEVICE;
        case 1: return APPLICATION_EXFILTRATION;
        // A value such as 2 lands here; the parsing constructor then stores 2 under field 1 in the
        // unknown fields and leaves the has-bit clear.
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<FEDtoFFSEventType>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Forwards to valueOf(int) for library code that resolves enum numbers generically.
     */
    private static Internal.EnumLiteMap<FEDtoFFSEventType>
        internalValueMap =
          new Internal.EnumLiteMap<FEDtoFFSEventType>() {
            public FEDtoFFSEventType findValueByNumber(int number) {
              return FEDtoFFSEventType.valueOf(number);
            }
          };

    /**
     * Looks the value descriptor up by index, so a constant's position must match the descriptor's
     * value list.
     */
    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(index);
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Enum type 1 of the outer file descriptor; this enum must remain second for the lookup to
      // pick it.
      return FedMetadata.getDescriptor().getEnumTypes().get(1);
    }

    /**
     * Cached because values() copies the array on every call.
     */
    private static final FEDtoFFSEventType[] VALUES = values();

    /**
     * Reflective reverse lookup guarded against descriptors that belong to a different enum type.
     */
    public static FEDtoFFSEventType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // Position-based lookup: a descriptor with index 1 yields APPLICATION_EXFILTRATION.
      return VALUES[desc.getIndex()];
    }

    private final int index;
    private final int value;

    /**
     * Stores the descriptor position and the wire number, which are equal for both constants.
     */
    private FEDtoFFSEventType(int index, int value) {
      this.index = index;
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.renrilin.protos.client.FEDtoFFSEventType)
  }

  /**
   * Protobuf type {@code com.renrilin.protos.client.FileEventFEDMetadata}
   */
  public static final class FileEventFEDMetadata extends
      GeneratedMessage
      implements FileEventFEDMetadataOrBuilder {
    // Use FileEventFEDMetadata.newBuilder() to construct.
    private FileEventFEDMetadata(GeneratedMessage.Builder<?> builder) {
      // The superclass constructor links this message to the builder state; unknown fields are
      // taken from the builder so anything the builder merged from parsed input is kept.
      super(builder);
      // Assigned here and in the other constructors because the field is final and each creation
      // path sources it differently.
      this.unknownFields = builder.getUnknownFields();
    }
    /**
     * Used only by the static block that creates the default instance; the boolean is ignored, and
     * fields stay at Java defaults until initFields runs right afterwards.
     */
    private FileEventFEDMetadata(boolean noInit) {
      this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Shared empty message returned for getDefaultInstance; Builder.mergeFrom compares against it
     * by reference to skip no-op merges.
     */
    private static final FileEventFEDMetadata defaultInstance;
    public static FileEventFEDMetadata getDefaultInstance() {
      return defaultInstance;
    }

    /**
     * Instance-level access to the same shared default, required by the library's Message
     * interface.
     */
    public FileEventFEDMetadata getDefaultInstanceForType() {
      return defaultInstance;
    }

    /**
     * Holds fields this schema does not declare plus enum numbers that valueOf rejected; writeTo
     * appends them, so such data survives a parse and re-serialize round trip.
     */
    private final UnknownFieldSet unknownFields;
    @java.lang.Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }
    /**
     * Parses one message from the stream; fields start at their defaults, each recognised tag
     * overwrites one field and sets its has-bit, and anything else is kept in the unknown-field
     * set.
     */
    private FileEventFEDMetadata(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Must run before the loop so every field absent from the input still holds its default
      // instead of a Java null or zero.
      initFields();
      int mutable_bitField0_ = 0;
      // Collects unrecognised data locally; it becomes the final unknownFields only in the finally
      // block below.
      UnknownFieldSet.Builder unknownFields =
          UnknownFieldSet.newBuilder();
      try {
        boolean done = false;
        // Loops until the stream reports end of input or an end-group tag; fields can arrive in
        // any order and a field seen twice keeps its last value.
        while (!done) {
          // A tag is (field number << 3) | wire type, so 8 means field 1 as a varint and 18 means
          // field 2 length-delimited; 0 signals end of input.
          int tag = input.readTag();
          switch (tag) {
            // Reaching the end of the input ends this message normally.
            case 0:
              done = true;
              break;
            // Java matches cases by value, so this default still catches only tags not listed
            // below, regardless of where it sits; parseUnknownField stores the field and returns
            // false for an end-group tag, which also stops the loop.
            default: {
              if (!parseUnknownField(input, unknownFields,
                                     extensionRegistry, tag)) {
                done = true;
              }
              break;
            }
            // Field 1, wire type 0: 1 << 3 | 0 = 8.
            case 8: {
              // Reads the raw int so that numbers this enum does not know are not lost.
              int rawValue = input.readEnum();
              com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType value = com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType.valueOf(rawValue);
              // An unknown number such as 5 is kept as an unknown varint under field 1 and the
              // has-bit stays clear, so getFEDToFFSEventType still returns EXTERNAL_DEVICE.
              if (value == null) {
                unknownFields.mergeVarintField(1, rawValue);
              } else {
                bitField0_ |= 0x00000001;
                fEDToFFSEventType_ = value;
              }
              break;
            }
            // Field 2, length-delimited: 2 << 3 | 2 = 18; the bytes are stored as-is, and UTF-8
            // decoding happens only when getMimeTypeByExtension is first called.
            case 18: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000002;
              mimeTypeByExtension_ = bs;
              break;
            }
            // Field 3: 3 << 3 | 2 = 26, stored raw like field 2.
            case 26: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000004;
              mimeTypeByBytes_ = bs;
              break;
            }
            // Field 4: 4 << 3 | 2 = 34.
            case 34: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000008;
              mimeType_ = bs;
              break;
            }
            // Field 5 as a varint: 5 << 3 = 40; readInt64 accepts negative values, which arrive as
            // ten-byte varints.
            case 40: {
              bitField0_ |= 0x00000010;
              lastModifiedTimeMs_ = input.readInt64();
              break;
            }
            // Field 6: 6 << 3 = 48, read the same way as field 5.
            case 48: {
              bitField0_ |= 0x00000020;
              length_ = input.readInt64();
              break;
            }
            // Field 7: 7 << 3 | 2 = 58; kept as raw bytes until read as a String.
            case 58: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000040;
              md5Checksum_ = bs;
              break;
            }
            // Field 8: 8 << 3 | 2 = 66.
            case 66: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000080;
              sha256Checksum_ = bs;
              break;
            }
            // Field 9: 9 << 3 | 2 = 74.
            case 74: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000100;
              openFileProcessName_ = bs;
              break;
            }
            // Field 10: 10 << 3 | 2 = 82.
            case 82: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000200;
              openFileProcessOwnerUsername_ = bs;
              break;
            }
            // Field 11 as a varint: 11 << 3 = 88; handled like field 1 but against BusType.
            case 88: {
              int rawValue = input.readEnum();
              com.renrilin.protos.client.FedMetadata.BusType value = com.renrilin.protos.client.FedMetadata.BusType.valueOf(rawValue);
              // A number outside 0..7 is kept as an unknown varint under field 11, and getBusType
              // keeps returning USB.
              if (value == null) {
                unknownFields.mergeVarintField(11, rawValue);
              } else {
                bitField0_ |= 0x00000400;
                busType_ = value;
              }
              break;
            }
            // Field 12: 12 << 3 | 2 = 98.
            case 98: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00000800;
              deviceVendorName_ = bs;
              break;
            }
            // Field 13: 13 << 3 | 2 = 106.
            case 106: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00001000;
              deviceName_ = bs;
              break;
            }
            // Field 14: 14 << 3 | 2 = 114.
            case 114: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00002000;
              deviceSerialNumber_ = bs;
              break;
            }
            // Field 15: 15 << 3 = 120, the last tag that fits in one varint byte.
            case 120: {
              bitField0_ |= 0x00004000;
              deviceCapacity_ = input.readInt64();
              break;
            }
            // Field 16: 16 << 3 = 128, which needs a two-byte varint tag; readTag returns the
            // decoded int, so the case still matches 128.
            case 128: {
              bitField0_ |= 0x00008000;
              contentChangeTime_ = input.readInt64();
              break;
            }
            // Field 17: 17 << 3 = 136.
            case 136: {
              bitField0_ |= 0x00010000;
              createTime_ = input.readInt64();
              break;
            }
            // Field 18: 18 << 3 | 2 = 146.
            case 146: {
              ByteString bs = input.readBytes();
              bitField0_ |= 0x00020000;
              fileOwnerUsername_ = bs;
              break;
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Attaches this partly filled message to the exception so Builder.mergeFrom can still
        // merge whatever was read before the failure.
        throw e.setUnfinishedMessage(this);
      } catch (java.io.IOException e) {
        // Other I/O errors are rewrapped so callers of the parser only see
        // InvalidProtocolBufferException, again carrying the partial message.
        throw new InvalidProtocolBufferException(
            e.getMessage()).setUnfinishedMessage(this);
      } finally {
        // Runs even on failure, so the partial message attached to a thrown exception has a usable
        // unknown-field set rather than the uninitialised final field.
        this.unknownFields = unknownFields.build();
        makeExtensionsImmutable();
      }
    }
    /**
     * Returns the message descriptor resolved by the outer static initializer; it is null if that
     * initializer has not finished.
     */
    public static final Descriptors.Descriptor
        getDescriptor() {
      return com.renrilin.protos.client.FedMetadata.internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor;
    }

    /**
     * The accessor table binds descriptor fields to this class's getters and the Builder's setters
     * by name; ensureFieldAccessorsInitialized does that binding lazily on first reflective use.
     */
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return com.renrilin.protos.client.FedMetadata.internal_static_com_renrilin_protos_client_FileEventFEDMetadata_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.class, com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.Builder.class);
    }

    /**
     * Single parser behind every static parseFrom and parseDelimitedFrom overload and behind
     * Builder.mergeFrom(CodedInputStream).
     */
    public static Parser<FileEventFEDMetadata> PARSER =
        new AbstractParser<FileEventFEDMetadata>() {
      public FileEventFEDMetadata parsePartialFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws InvalidProtocolBufferException {
        // Partial parsing simply runs the parsing constructor; since this message has no required
        // fields the later initialization check done by the library's parse methods cannot fail
        // for content reasons.
        return new FileEventFEDMetadata(input, extensionRegistry);
      }
    };

    /**
     * Lets generic code parse more of the same type from an instance.
     */
    @java.lang.Override
    public Parser<FileEventFEDMetadata> getParserForType() {
      return PARSER;
    }

    /**
     * Has-bits for the 18 fields; field n uses 1 << (n - 1), so field 11 is 0x400 and field 18 is
     * 0x20000; getters return defaults regardless, so these bits are the only way to tell unset
     * from explicitly default.
     */
    private int bitField0_;
    public static final int FED_TO_FFS_EVENT_TYPE_FIELD_NUMBER = 1;
    private com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType fEDToFFSEventType_;
    /**
     * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
     */
    public boolean hasFEDToFFSEventType() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
     */
    public com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType getFEDToFFSEventType() {
      return fEDToFFSEventType_;
    }

    public static final int MIME_TYPE_BY_EXTENSION_FIELD_NUMBER = 2;
    /**
     * Holds either a String or a ByteString: parsing stores bytes, a builder may store either, and
     * the getters below convert lazily and cache the conversion.
     */
    private Object mimeTypeByExtension_;
    /**
     * <code>optional string mime_type_by_extension = 2;</code>
     */
    public boolean hasMimeTypeByExtension() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    /**
     * <code>optional string mime_type_by_extension = 2;</code>
     */
    public String getMimeTypeByExtension() {
      Object ref = mimeTypeByExtension_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        // Invalid UTF-8 is not cached: the decoded string (with replacement characters) is
        // returned, but the original bytes stay in place so writeTo re-emits them unchanged.
        if (bs.isValidUtf8()) {
          mimeTypeByExtension_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string mime_type_by_extension = 2;</code>
     */
    public ByteString
        getMimeTypeByExtensionBytes() {
      Object ref = mimeTypeByExtension_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        mimeTypeByExtension_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int MIME_TYPE_BY_BYTES_FIELD_NUMBER = 3;
    /**
     * Same String-or-ByteString storage as field 2, with has-bit 0x4.
     */
    private Object mimeTypeByBytes_;
    /**
     * <code>optional string mime_type_by_bytes = 3;</code>
     */
    public boolean hasMimeTypeByBytes() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    /**
     * <code>optional string mime_type_by_bytes = 3;</code>
     */
    public String getMimeTypeByBytes() {
      Object ref = mimeTypeByBytes_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          mimeTypeByBytes_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string mime_type_by_bytes = 3;</code>
     */
    public ByteString
        getMimeTypeByBytesBytes() {
      Object ref = mimeTypeByBytes_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        mimeTypeByBytes_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int MIME_TYPE_FIELD_NUMBER = 4;
    /**
     * Field 4 storage, has-bit 0x8, same dual representation.
     */
    private Object mimeType_;
    /**
     * <code>optional string mime_type = 4;</code>
     */
    public boolean hasMimeType() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    /**
     * <code>optional string mime_type = 4;</code>
     */
    public String getMimeType() {
      Object ref = mimeType_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          mimeType_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string mime_type = 4;</code>
     */
    public ByteString
        getMimeTypeBytes() {
      Object ref = mimeType_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        mimeType_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int LAST_MODIFIED_TIME_MS_FIELD_NUMBER = 5;
    /**
     * Plain long with default 0; has-bit 0x10 distinguishes an explicit 0 from an absent value.
     */
    private long lastModifiedTimeMs_;
    /**
     * <code>optional int64 last_modified_time_ms = 5;</code>
     */
    public boolean hasLastModifiedTimeMs() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    /**
     * <code>optional int64 last_modified_time_ms = 5;</code>
     */
    public long getLastModifiedTimeMs() {
      return lastModifiedTimeMs_;
    }

    public static final int LENGTH_FIELD_NUMBER = 6;
    /**
     * Plain long, default 0, has-bit 0x20.
     */
    private long length_;
    /**
     * <code>optional int64 length = 6;</code>
     */
    public boolean hasLength() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    /**
     * <code>optional int64 length = 6;</code>
     */
    public long getLength() {
      return length_;
    }

    public static final int MD5_CHECKSUM_FIELD_NUMBER = 7;
    /**
     * Field 7 storage, has-bit 0x40; the content is kept as text, not as raw digest bytes.
     */
    private Object md5Checksum_;
    /**
     * <code>optional string md5_checksum = 7;</code>
     */
    public boolean hasMd5Checksum() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    /**
     * <code>optional string md5_checksum = 7;</code>
     */
    public String getMd5Checksum() {
      Object ref = md5Checksum_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          md5Checksum_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string md5_checksum = 7;</code>
     */
    public ByteString
        getMd5ChecksumBytes() {
      Object ref = md5Checksum_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        md5Checksum_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int SHA256_CHECKSUM_FIELD_NUMBER = 8;
    /**
     * Field 8 storage, has-bit 0x80.
     */
    private Object sha256Checksum_;
    /**
     * <code>optional string sha256_checksum = 8;</code>
     */
    public boolean hasSha256Checksum() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    /**
     * <code>optional string sha256_checksum = 8;</code>
     */
    public String getSha256Checksum() {
      Object ref = sha256Checksum_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          sha256Checksum_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string sha256_checksum = 8;</code>
     */
    public ByteString
        getSha256ChecksumBytes() {
      Object ref = sha256Checksum_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        sha256Checksum_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int OPEN_FILE_PROCESS_NAME_FIELD_NUMBER = 9;
    /**
     * Field 9 storage, has-bit 0x100.
     */
    private Object openFileProcessName_;
    /**
     * <code>optional string open_file_process_name = 9;</code>
     */
    public boolean hasOpenFileProcessName() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    /**
     * <code>optional string open_file_process_name = 9;</code>
     */
    public String getOpenFileProcessName() {
      Object ref = openFileProcessName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          openFileProcessName_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string open_file_process_name = 9;</code>
     */
    public ByteString
        getOpenFileProcessNameBytes() {
      Object ref = openFileProcessName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        openFileProcessName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int OPEN_FILE_PROCESS_OWNER_USERNAME_FIELD_NUMBER = 10;
    /**
     * Field 10 storage, has-bit 0x200.
     */
    private Object openFileProcessOwnerUsername_;
    /**
     * <code>optional string open_file_process_owner_username = 10;</code>
     */
    public boolean hasOpenFileProcessOwnerUsername() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    /**
     * <code>optional string open_file_process_owner_username = 10;</code>
     */
    public String getOpenFileProcessOwnerUsername() {
      Object ref = openFileProcessOwnerUsername_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          openFileProcessOwnerUsername_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string open_file_process_owner_username = 10;</code>
     */
    public ByteString
        getOpenFileProcessOwnerUsernameBytes() {
      Object ref = openFileProcessOwnerUsername_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        openFileProcessOwnerUsername_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int BUS_TYPE_FIELD_NUMBER = 11;
    /**
     * Never null after construction: initFields or the builder gives it USB, and the parser only
     * assigns constants that valueOf found.
     */
    private com.renrilin.protos.client.FedMetadata.BusType busType_;
    /**
     * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
     */
    public boolean hasBusType() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    /**
     * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
     */
    public com.renrilin.protos.client.FedMetadata.BusType getBusType() {
      return busType_;
    }

    public static final int DEVICE_VENDOR_NAME_FIELD_NUMBER = 12;
    /**
     * Field 12 storage, has-bit 0x800.
     */
    private Object deviceVendorName_;
    /**
     * <code>optional string device_vendor_name = 12;</code>
     */
    public boolean hasDeviceVendorName() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    /**
     * <code>optional string device_vendor_name = 12;</code>
     */
    public String getDeviceVendorName() {
      Object ref = deviceVendorName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          deviceVendorName_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string device_vendor_name = 12;</code>
     */
    public ByteString
        getDeviceVendorNameBytes() {
      Object ref = deviceVendorName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        deviceVendorName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int DEVICE_NAME_FIELD_NUMBER = 13;
    /**
     * Field 13 storage, has-bit 0x1000.
     */
    private Object deviceName_;
    /**
     * <code>optional string device_name = 13;</code>
     */
    public boolean hasDeviceName() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    /**
     * <code>optional string device_name = 13;</code>
     */
    public String getDeviceName() {
      Object ref = deviceName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          deviceName_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string device_name = 13;</code>
     */
    public ByteString
        getDeviceNameBytes() {
      Object ref = deviceName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        deviceName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int DEVICE_SERIAL_NUMBER_FIELD_NUMBER = 14;
    /**
     * Field 14 storage, has-bit 0x2000; kept as text, so leading zeros or letters survive
     * unchanged.
     */
    private Object deviceSerialNumber_;
    /**
     * <code>optional string device_serial_number = 14;</code>
     */
    public boolean hasDeviceSerialNumber() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    /**
     * <code>optional string device_serial_number = 14;</code>
     */
    public String getDeviceSerialNumber() {
      Object ref = deviceSerialNumber_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          deviceSerialNumber_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string device_serial_number = 14;</code>
     */
    public ByteString
        getDeviceSerialNumberBytes() {
      Object ref = deviceSerialNumber_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        deviceSerialNumber_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    public static final int DEVICE_CAPACITY_FIELD_NUMBER = 15;
    /**
     * Plain long, default 0, has-bit 0x4000.
     */
    private long deviceCapacity_;
    /**
     * <code>optional int64 device_capacity = 15;</code>
     */
    public boolean hasDeviceCapacity() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    /**
     * <code>optional int64 device_capacity = 15;</code>
     */
    public long getDeviceCapacity() {
      return deviceCapacity_;
    }

    public static final int CONTENT_CHANGE_TIME_FIELD_NUMBER = 16;
    /**
     * Plain long, default 0, has-bit 0x8000; its tag needs two bytes on the wire.
     */
    private long contentChangeTime_;
    /**
     * <code>optional int64 content_change_time = 16;</code>
     */
    public boolean hasContentChangeTime() {
      return ((bitField0_ & 0x00008000) == 0x00008000);
    }
    /**
     * <code>optional int64 content_change_time = 16;</code>
     */
    public long getContentChangeTime() {
      return contentChangeTime_;
    }

    public static final int CREATE_TIME_FIELD_NUMBER = 17;
    /**
     * Plain long, default 0, has-bit 0x10000.
     */
    private long createTime_;
    /**
     * <code>optional int64 create_time = 17;</code>
     */
    public boolean hasCreateTime() {
      return ((bitField0_ & 0x00010000) == 0x00010000);
    }
    /**
     * <code>optional int64 create_time = 17;</code>
     */
    public long getCreateTime() {
      return createTime_;
    }

    public static final int FILE_OWNER_USERNAME_FIELD_NUMBER = 18;
    /**
     * Field 18 storage, has-bit 0x20000, the highest bit in use.
     */
    private Object fileOwnerUsername_;
    /**
     * <code>optional string file_owner_username = 18;</code>
     */
    public boolean hasFileOwnerUsername() {
      return ((bitField0_ & 0x00020000) == 0x00020000);
    }
    /**
     * <code>optional string file_owner_username = 18;</code>
     */
    public String getFileOwnerUsername() {
      Object ref = fileOwnerUsername_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          fileOwnerUsername_ = s;
        }
        return s;
      }
    }
    /**
     * <code>optional string file_owner_username = 18;</code>
     */
    public ByteString
        getFileOwnerUsernameBytes() {
      Object ref = fileOwnerUsername_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        fileOwnerUsername_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }

    /**
     * Sets every field to its schema default without touching has-bits; run by the parsing
     * constructor before reading and by the static block on the shared default instance.
     */
    private void initFields() {
      // The first constant of each enum serves as its default, which is why absent enum fields
      // read back as EXTERNAL_DEVICE and USB.
      fEDToFFSEventType_ = com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType.EXTERNAL_DEVICE;
      mimeTypeByExtension_ = "";
      mimeTypeByBytes_ = "";
      mimeType_ = "";
      lastModifiedTimeMs_ = 0L;
      length_ = 0L;
      md5Checksum_ = "";
      sha256Checksum_ = "";
      openFileProcessName_ = "";
      openFileProcessOwnerUsername_ = "";
      busType_ = com.renrilin.protos.client.FedMetadata.BusType.USB;
      deviceVendorName_ = "";
      deviceName_ = "";
      deviceSerialNumber_ = "";
      deviceCapacity_ = 0L;
      contentChangeTime_ = 0L;
      createTime_ = 0L;
      fileOwnerUsername_ = "";
    }
    /**
     * Cache with -1 meaning not yet computed, 1 meaning true and 0 meaning false; nothing here
     * ever stores 0.
     */
    private byte memoizedIsInitialized = -1;
    /**
     * Having no required fields, this returns true on every call; the first call only records 1 in
     * the cache.
     */
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) return true;
      if (isInitialized == 0) return false;

      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits the set fields in ascending field-number order, then the unknown fields; unset fields
     * write nothing, so a default message serializes to zero bytes plus any unknown data.
     */
    public void writeTo(CodedOutputStream output)
                        throws java.io.IOException {
      // Computes and memoizes the size before any bytes are written; through the *Bytes getters
      // this also caches the UTF-8 forms that the writes below reuse.
      getSerializedSize();
      // Each field is written only when its has-bit is set, so an explicitly set default such as
      // length 0 is still written while an unset one is not.
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // Writes the wire number, not the ordinal; APPLICATION_EXFILTRATION becomes tag byte 8
        // followed by value byte 1.
        output.writeEnum(1, fEDToFFSEventType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        output.writeBytes(2, getMimeTypeByExtensionBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        output.writeBytes(3, getMimeTypeByBytesBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        output.writeBytes(4, getMimeTypeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        output.writeInt64(5, lastModifiedTimeMs_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        output.writeInt64(6, length_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        output.writeBytes(7, getMd5ChecksumBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        output.writeBytes(8, getSha256ChecksumBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        output.writeBytes(9, getOpenFileProcessNameBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        output.writeBytes(10, getOpenFileProcessOwnerUsernameBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        output.writeEnum(11, busType_.getNumber());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        output.writeBytes(12, getDeviceVendorNameBytes());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        output.writeBytes(13, getDeviceNameBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        output.writeBytes(14, getDeviceSerialNumberBytes());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        output.writeInt64(15, deviceCapacity_);
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        output.writeInt64(16, contentChangeTime_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        output.writeInt64(17, createTime_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        output.writeBytes(18, getFileOwnerUsernameBytes());
      }
      // Unknown fields, including enum numbers the parser rejected, go last, so their position
      // relative to known fields is not kept.
      getUnknownFields().writeTo(output);
    }

    /**
     * Cached byte count with -1 as the not-yet-computed marker; caching is valid because the
     * message's field values do not change after construction.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;

      // The sum covers only fields whose has-bit is set, mirroring writeTo field by field so the
      // size matches what is written.
      size = 0;
      if (((bitField0_ & 0x00000001) == 0x00000001)) {
        // An enum value here costs two bytes: one for tag 8 and one for a value in 0..1.
        size += CodedOutputStream
          .computeEnumSize(1, fEDToFFSEventType_.getNumber());
      }
      if (((bitField0_ & 0x00000002) == 0x00000002)) {
        // For mime_type_by_extension "text/plain" this adds 1 tag byte + 1 length byte + 10 data
        // bytes = 12.
        size += CodedOutputStream
          .computeBytesSize(2, getMimeTypeByExtensionBytes());
      }
      if (((bitField0_ & 0x00000004) == 0x00000004)) {
        size += CodedOutputStream
          .computeBytesSize(3, getMimeTypeByBytesBytes());
      }
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        size += CodedOutputStream
          .computeBytesSize(4, getMimeTypeBytes());
      }
      if (((bitField0_ & 0x00000010) == 0x00000010)) {
        // int64 costs one tag byte plus 1 to 10 varint bytes; 300 takes 2 value bytes, and any
        // negative value takes 10.
        size += CodedOutputStream
          .computeInt64Size(5, lastModifiedTimeMs_);
      }
      if (((bitField0_ & 0x00000020) == 0x00000020)) {
        size += CodedOutputStream
          .computeInt64Size(6, length_);
      }
      if (((bitField0_ & 0x00000040) == 0x00000040)) {
        size += CodedOutputStream
          .computeBytesSize(7, getMd5ChecksumBytes());
      }
      if (((bitField0_ & 0x00000080) == 0x00000080)) {
        size += CodedOutputStream
          .computeBytesSize(8, getSha256ChecksumBytes());
      }
      if (((bitField0_ & 0x00000100) == 0x00000100)) {
        size += CodedOutputStream
          .computeBytesSize(9, getOpenFileProcessNameBytes());
      }
      if (((bitField0_ & 0x00000200) == 0x00000200)) {
        size += CodedOutputStream
          .computeBytesSize(10, getOpenFileProcessOwnerUsernameBytes());
      }
      if (((bitField0_ & 0x00000400) == 0x00000400)) {
        size += CodedOutputStream
          .computeEnumSize(11, busType_.getNumber());
      }
      if (((bitField0_ & 0x00000800) == 0x00000800)) {
        size += CodedOutputStream
          .computeBytesSize(12, getDeviceVendorNameBytes());
      }
      if (((bitField0_ & 0x00001000) == 0x00001000)) {
        size += CodedOutputStream
          .computeBytesSize(13, getDeviceNameBytes());
      }
      if (((bitField0_ & 0x00002000) == 0x00002000)) {
        size += CodedOutputStream
          .computeBytesSize(14, getDeviceSerialNumberBytes());
      }
      if (((bitField0_ & 0x00004000) == 0x00004000)) {
        size += CodedOutputStream
          .computeInt64Size(15, deviceCapacity_);
      }
      if (((bitField0_ & 0x00008000) == 0x00008000)) {
        // Field 16's tag is 128, which encodes as two varint bytes, so even a value of 0 costs 3
        // bytes here.
        size += CodedOutputStream
          .computeInt64Size(16, contentChangeTime_);
      }
      if (((bitField0_ & 0x00010000) == 0x00010000)) {
        size += CodedOutputStream
          .computeInt64Size(17, createTime_);
      }
      if (((bitField0_ & 0x00020000) == 0x00020000)) {
        size += CodedOutputStream
          .computeBytesSize(18, getFileOwnerUsernameBytes());
      }
      // Unknown fields are counted too, matching the final write in writeTo.
      size += getUnknownFields().getSerializedSize();
      memoizedSerializedSize = size;
      return size;
    }

    /**
     * Fixed serial version for Java serialization of this class.
     */
    private static final long serialVersionUID = 0L;
    /**
     * Java serialization calls this to swap the object for whatever the superclass provides,
     * instead of writing the message's private fields directly.
     */
    @java.lang.Override
    protected Object writeReplace()
        throws ObjectStreamException {
      return super.writeReplace();
    }

    /**
     * Parses a complete message from a ByteString; malformed input raises
     * InvalidProtocolBufferException.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        ByteString data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    /**
     * Same as the single-argument form, but with a registry for extension lookup.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        ByteString data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Parses from a byte array, treating the whole array as one message.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data);
    }
    /**
     * Byte-array form with an extension registry.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        byte[] data,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return PARSER.parseFrom(data, extensionRegistry);
    }
    /**
     * Reads the stream to its end as one message, so this suits a stream holding exactly one
     * message.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    /**
     * Stream form with an extension registry.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first, then exactly that many bytes, so several messages can
     * follow one another on one stream.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input);
    }
    /**
     * Delimited stream form with an extension registry.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseDelimitedFrom(
        java.io.InputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    /**
     * Parses from a CodedInputStream the caller already positioned.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        CodedInputStream input)
        throws java.io.IOException {
      return PARSER.parseFrom(input);
    }
    /**
     * CodedInputStream form with an extension registry.
     */
    public static com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parseFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return PARSER.parseFrom(input, extensionRegistry);
    }

    /**
     * Starts an empty builder whose fields hold defaults and whose has-bits are all clear.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies every set field of the prototype, along with its unknown fields, into a fresh
     * builder.
     */
    public static Builder newBuilder(com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    /**
     * Builder pre-filled from this message; later edits do not affect this instance.
     */
    public Builder toBuilder() { return newBuilder(this); }

    /**
     * Creates a builder attached to a parent builder, so its onChanged calls are reported to that
     * parent.
     */
    @java.lang.Override
    protected Builder newBuilderForType(
        BuilderParent parent) {
      Builder builder = new Builder(parent);
      return builder;
    }
    /**
     * Protobuf type {@code com.renrilin.protos.client.FileEventFEDMetadata}
     */
    public static final class Builder extends
        GeneratedMessage.Builder<Builder>
       implements com.renrilin.protos.client.FileEventFEDMetadataOrBuilder {
      /**
       * Same descriptor the message class returns, used by reflective builder code.
       */
      public static final Descriptors.Descriptor
          getDescriptor() {
        return com.renrilin.protos.client.FedMetadata.internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor;
      }

      /**
       * Same accessor table as the message; the builder class is passed so setters can be bound
       * reflectively.
       */
      protected FieldAccessorTable
          internalGetFieldAccessorTable() {
        return com.renrilin.protos.client.FedMetadata.internal_static_com_renrilin_protos_client_FileEventFEDMetadata_fieldAccessorTable
            .ensureFieldAccessorsInitialized(
                com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.class, com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.Builder.class);
      }

      // Construct using com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.newBuilder()
      private Builder() {
        // Standalone builder with no parent; the hook call below is a no-op for this message.
        maybeForceBuilderInitialization();
      }

      private Builder(
          BuilderParent parent) {
        // Registers the parent before the hook runs, so changes later reach the parent through
        // onChanged.
        super(parent);
        maybeForceBuilderInitialization();
      }
      /**
       * The if-body is empty; with only scalar, string and enum fields there are no sub-builders
       * to create eagerly.
       */
      private void maybeForceBuilderInitialization() {
        if (com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.alwaysUseFieldBuilders) {
        }
      }
      /**
       * Single place where standalone builders are created, used by newBuilder and clone.
       */
      private static Builder create() {
        return new Builder();
      }

      /**
       * Restores every field to its default and clears its has-bit, returning the builder to the
       * newBuilder state.
       */
      public Builder clear() {
        // The superclass clears the builder's unknown fields first.
        super.clear();
        fEDToFFSEventType_ = com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType.EXTERNAL_DEVICE;
        bitField0_ = (bitField0_ & ~0x00000001);
        mimeTypeByExtension_ = "";
        bitField0_ = (bitField0_ & ~0x00000002);
        mimeTypeByBytes_ = "";
        bitField0_ = (bitField0_ & ~0x00000004);
        mimeType_ = "";
        bitField0_ = (bitField0_ & ~0x00000008);
        lastModifiedTimeMs_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000010);
        length_ = 0L;
        bitField0_ = (bitField0_ & ~0x00000020);
        md5Checksum_ = "";
        bitField0_ = (bitField0_ & ~0x00000040);
        sha256Checksum_ = "";
        bitField0_ = (bitField0_ & ~0x00000080);
        openFileProcessName_ = "";
        bitField0_ = (bitField0_ & ~0x00000100);
        openFileProcessOwnerUsername_ = "";
        bitField0_ = (bitField0_ & ~0x00000200);
        busType_ = com.renrilin.protos.client.FedMetadata.BusType.USB;
        bitField0_ = (bitField0_ & ~0x00000400);
        deviceVendorName_ = "";
        bitField0_ = (bitField0_ & ~0x00000800);
        deviceName_ = "";
        bitField0_ = (bitField0_ & ~0x00001000);
        deviceSerialNumber_ = "";
        bitField0_ = (bitField0_ & ~0x00002000);
        deviceCapacity_ = 0L;
        bitField0_ = (bitField0_ & ~0x00004000);
        contentChangeTime_ = 0L;
        bitField0_ = (bitField0_ & ~0x00008000);
        createTime_ = 0L;
        bitField0_ = (bitField0_ & ~0x00010000);
        fileOwnerUsername_ = "";
        bitField0_ = (bitField0_ & ~0x00020000);
        return this;
      }

      /**
       * Copies via buildPartial followed by mergeFrom; set has-bits carry over because mergeFrom
       * copies only fields the snapshot reports as present.
       */
      public Builder clone() {
        return create().mergeFrom(buildPartial());
      }

      /**
       * Lets reflective code find the schema from a builder instance.
       */
      public Descriptors.Descriptor
          getDescriptorForType() {
        return com.renrilin.protos.client.FedMetadata.internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor;
      }

      /**
       * Returns the shared default message, which the clear methods use for string defaults.
       */
      public com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata getDefaultInstanceForType() {
        return com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.getDefaultInstance();
      }

      /**
       * Builds and then checks initialization; because the message reports initialized on every
       * call, this never throws for this type.
       */
      public com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata build() {
        com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }

      /**
       * Makes a message from the current builder state without any check; field values are copied
       * as references, which shares nothing mutable since String, ByteString, enums and longs
       * cannot change.
       */
      public com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata buildPartial() {
        com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata result = new com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata(this);
        // Snapshot of the builder's has-bits; only bits that are set are carried into the result.
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
          to_bitField0_ |= 0x00000001;
        }
        // The value is copied even when unset, because an unset field already holds its default in
        // the builder.
        result.fEDToFFSEventType_ = fEDToFFSEventType_;
        if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
          to_bitField0_ |= 0x00000002;
        }
        result.mimeTypeByExtension_ = mimeTypeByExtension_;
        if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
          to_bitField0_ |= 0x00000004;
        }
        result.mimeTypeByBytes_ = mimeTypeByBytes_;
        if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
          to_bitField0_ |= 0x00000008;
        }
        result.mimeType_ = mimeType_;
        if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
          to_bitField0_ |= 0x00000010;
        }
        result.lastModifiedTimeMs_ = lastModifiedTimeMs_;
        if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
          to_bitField0_ |= 0x00000020;
        }
        result.length_ = length_;
        if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
          to_bitField0_ |= 0x00000040;
        }
        result.md5Checksum_ = md5Checksum_;
        if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
          to_bitField0_ |= 0x00000080;
        }
        result.sha256Checksum_ = sha256Checksum_;
        if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
          to_bitField0_ |= 0x00000100;
        }
        result.openFileProcessName_ = openFileProcessName_;
        if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
          to_bitField0_ |= 0x00000200;
        }
        result.openFileProcessOwnerUsername_ = openFileProcessOwnerUsername_;
        if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
          to_bitField0_ |= 0x00000400;
        }
        result.busType_ = busType_;
        if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
          to_bitField0_ |= 0x00000800;
        }
        result.deviceVendorName_ = deviceVendorName_;
        if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
          to_bitField0_ |= 0x00001000;
        }
        result.deviceName_ = deviceName_;
        if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
          to_bitField0_ |= 0x00002000;
        }
        result.deviceSerialNumber_ = deviceSerialNumber_;
        if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
          to_bitField0_ |= 0x00004000;
        }
        result.deviceCapacity_ = deviceCapacity_;
        if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
          to_bitField0_ |= 0x00008000;
        }
        result.contentChangeTime_ = contentChangeTime_;
        if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
          to_bitField0_ |= 0x00010000;
        }
        result.createTime_ = createTime_;
        if (((from_bitField0_ & 0x00020000) == 0x00020000)) {
          to_bitField0_ |= 0x00020000;
        }
        result.fileOwnerUsername_ = fileOwnerUsername_;
        // Assigned once after all checks, giving the message exactly the builder's set bits for
        // the 18 fields.
        result.bitField0_ = to_bitField0_;
        // Notifies the library that a build happened so a parent-attached builder can track later
        // changes.
        onBuilt();
        return result;
      }

      /**
       * Dispatches to the typed merge when possible; any other Message type goes to the reflective
       * merge in the superclass.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata) {
          return mergeFrom((com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata)other);
        } else {
          // The superclass merges field by field through descriptors, which requires a compatible
          // message type.
          super.mergeFrom(other);
          return this;
        }
      }

      /**
       * Overwrites only the fields set in other and keeps every other field of this builder; for
       * example, merging a message with only length 42 into a builder with mime_type "a" leaves
       * both set.
       */
      public Builder mergeFrom(com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata other) {
        // Merging the shared default instance changes nothing, so it returns at once.
        if (other == com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata.getDefaultInstance()) return this;
        if (other.hasFEDToFFSEventType()) {
          // Enum and long fields go through their setters, which also set the has-bit and call
          // onChanged.
          setFEDToFFSEventType(other.getFEDToFFSEventType());
        }
        if (other.hasMimeTypeByExtension()) {
          bitField0_ |= 0x00000002;
          // String fields copy the raw object, String or ByteString, so no UTF-8 conversion
          // happens during a merge.
          mimeTypeByExtension_ = other.mimeTypeByExtension_;
          onChanged();
        }
        if (other.hasMimeTypeByBytes()) {
          bitField0_ |= 0x00000004;
          mimeTypeByBytes_ = other.mimeTypeByBytes_;
          onChanged();
        }
        if (other.hasMimeType()) {
          bitField0_ |= 0x00000008;
          mimeType_ = other.mimeType_;
          onChanged();
        }
        if (other.hasLastModifiedTimeMs()) {
          setLastModifiedTimeMs(other.getLastModifiedTimeMs());
        }
        if (other.hasLength()) {
          setLength(other.getLength());
        }
        if (other.hasMd5Checksum()) {
          bitField0_ |= 0x00000040;
          md5Checksum_ = other.md5Checksum_;
          onChanged();
        }
        if (other.hasSha256Checksum()) {
          bitField0_ |= 0x00000080;
          sha256Checksum_ = other.sha256Checksum_;
          onChanged();
        }
        if (other.hasOpenFileProcessName()) {
          bitField0_ |= 0x00000100;
          openFileProcessName_ = other.openFileProcessName_;
          onChanged();
        }
        if (other.hasOpenFileProcessOwnerUsername()) {
          bitField0_ |= 0x00000200;
          openFileProcessOwnerUsername_ = other.openFileProcessOwnerUsername_;
          onChanged();
        }
        if (other.hasBusType()) {
          setBusType(other.getBusType());
        }
        if (other.hasDeviceVendorName()) {
          bitField0_ |= 0x00000800;
          deviceVendorName_ = other.deviceVendorName_;
          onChanged();
        }
        if (other.hasDeviceName()) {
          bitField0_ |= 0x00001000;
          deviceName_ = other.deviceName_;
          onChanged();
        }
        if (other.hasDeviceSerialNumber()) {
          bitField0_ |= 0x00002000;
          deviceSerialNumber_ = other.deviceSerialNumber_;
          onChanged();
        }
        if (other.hasDeviceCapacity()) {
          setDeviceCapacity(other.getDeviceCapacity());
        }
        if (other.hasContentChangeTime()) {
          setContentChangeTime(other.getContentChangeTime());
        }
        if (other.hasCreateTime()) {
          setCreateTime(other.getCreateTime());
        }
        if (other.hasFileOwnerUsername()) {
          bitField0_ |= 0x00020000;
          fileOwnerUsername_ = other.fileOwnerUsername_;
          onChanged();
        }
        // Unknown fields of other are merged too, so data for numbers this schema does not know is
        // not dropped.
        this.mergeUnknownFields(other.getUnknownFields());
        return this;
      }

      /**
       * No field is required, so a builder is always ready to build.
       */
      public final boolean isInitialized() {
        return true;
      }

      /**
       * Parses from the stream and merges the result into this builder; on a parse error the part
       * already read is still merged before the exception propagates.
       */
      public Builder mergeFrom(
          CodedInputStream input,
          ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata parsedMessage = null;
        try {
          parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          // The exception carries the partly parsed message; grabbing it lets the finally block
          // merge that partial data.
          parsedMessage = (com.renrilin.protos.client.FedMetadata.FileEventFEDMetadata) e.getUnfinishedMessage();
          throw e;
        } finally {
          if (parsedMessage != null) {
            // Runs on both success and failure, so after an exception the builder holds every
            // field that was read before the error.
            mergeFrom(parsedMessage);
          }
        }
        return this;
      }
      /**
       * Builder has-bits, same layout as the message: field n at 1 << (n - 1).
       */
      private int bitField0_;

      /**
       * Starts at the default constant so getFEDToFFSEventType never returns null on a fresh
       * builder.
       */
      private com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType fEDToFFSEventType_ = com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType.EXTERNAL_DEVICE;
      /**
       * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
       */
      public boolean hasFEDToFFSEventType() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
      }
      /**
       * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
       */
      public com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType getFEDToFFSEventType() {
        return fEDToFFSEventType_;
      }
      /**
       * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
       */
      public Builder setFEDToFFSEventType(com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000001;
        fEDToFFSEventType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
       */
      public Builder clearFEDToFFSEventType() {
        // Clears the has-bit and restores EXTERNAL_DEVICE; onChanged then tells any parent
        // builder.
        bitField0_ = (bitField0_ & ~0x00000001);
        fEDToFFSEventType_ = com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType.EXTERNAL_DEVICE;
        onChanged();
        return this;
      }

      /**
       * Dual-representation storage as in the message; starts as "" so reading an unset field
       * yields an empty String.
       */
      private Object mimeTypeByExtension_ = "";
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public boolean hasMimeTypeByExtension() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
      }
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public String getMimeTypeByExtension() {
        Object ref = mimeTypeByExtension_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            mimeTypeByExtension_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public ByteString
          getMimeTypeByExtensionBytes() {
        Object ref = mimeTypeByExtension_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          mimeTypeByExtension_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public Builder setMimeTypeByExtension(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        mimeTypeByExtension_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public Builder clearMimeTypeByExtension() {
        bitField0_ = (bitField0_ & ~0x00000002);
        // Resets to the default instance's value, which is "" because initFields set it.
        mimeTypeByExtension_ = getDefaultInstance().getMimeTypeByExtension();
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type_by_extension = 2;</code>
       */
      public Builder setMimeTypeByExtensionBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000002;
        mimeTypeByExtension_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 3 builder storage, has-bit 0x4, starting as "".
       */
      private Object mimeTypeByBytes_ = "";
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public boolean hasMimeTypeByBytes() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
      }
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public String getMimeTypeByBytes() {
        Object ref = mimeTypeByBytes_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            mimeTypeByBytes_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public ByteString
          getMimeTypeByBytesBytes() {
        Object ref = mimeTypeByBytes_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          mimeTypeByBytes_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public Builder setMimeTypeByBytes(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        mimeTypeByBytes_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public Builder clearMimeTypeByBytes() {
        bitField0_ = (bitField0_ & ~0x00000004);
        // Resets to "" from the default instance and clears has-bit 0x4.
        mimeTypeByBytes_ = getDefaultInstance().getMimeTypeByBytes();
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type_by_bytes = 3;</code>
       */
      public Builder setMimeTypeByBytesBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000004;
        mimeTypeByBytes_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 4 builder storage, has-bit 0x8, starting as "".
       */
      private Object mimeType_ = "";
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public boolean hasMimeType() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
      }
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public String getMimeType() {
        Object ref = mimeType_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            mimeType_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public ByteString
          getMimeTypeBytes() {
        Object ref = mimeType_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          mimeType_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public Builder setMimeType(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        mimeType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public Builder clearMimeType() {
        bitField0_ = (bitField0_ & ~0x00000008);
        // Restores "" and clears has-bit 0x8.
        mimeType_ = getDefaultInstance().getMimeType();
        onChanged();
        return this;
      }
      /**
       * <code>optional string mime_type = 4;</code>
       */
      public Builder setMimeTypeBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000008;
        mimeType_ = value;
        onChanged();
        return this;
      }

      /**
       * Java default 0 matches the schema default, so no initializer is needed.
       */
      private long lastModifiedTimeMs_ ;
      /**
       * <code>optional int64 last_modified_time_ms = 5;</code>
       */
      public boolean hasLastModifiedTimeMs() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
      }
      /**
       * <code>optional int64 last_modified_time_ms = 5;</code>
       */
      public long getLastModifiedTimeMs() {
        return lastModifiedTimeMs_;
      }
      /**
       * <code>optional int64 last_modified_time_ms = 5;</code>
       */
      public Builder setLastModifiedTimeMs(long value) {
        bitField0_ |= 0x00000010;
        lastModifiedTimeMs_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 last_modified_time_ms = 5;</code>
       */
      public Builder clearLastModifiedTimeMs() {
        // Clears has-bit 0x10 and restores 0.
        bitField0_ = (bitField0_ & ~0x00000010);
        lastModifiedTimeMs_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Starts at 0, the schema default.
       */
      private long length_ ;
      /**
       * <code>optional int64 length = 6;</code>
       */
      public boolean hasLength() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
      }
      /**
       * <code>optional int64 length = 6;</code>
       */
      public long getLength() {
        return length_;
      }
      /**
       * <code>optional int64 length = 6;</code>
       */
      public Builder setLength(long value) {
        bitField0_ |= 0x00000020;
        length_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 length = 6;</code>
       */
      public Builder clearLength() {
        // Clears has-bit 0x20 and restores 0.
        bitField0_ = (bitField0_ & ~0x00000020);
        length_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Field 7 builder storage, has-bit 0x40.
       */
      private Object md5Checksum_ = "";
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public boolean hasMd5Checksum() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
      }
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public String getMd5Checksum() {
        Object ref = md5Checksum_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            md5Checksum_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public ByteString
          getMd5ChecksumBytes() {
        Object ref = md5Checksum_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          md5Checksum_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public Builder setMd5Checksum(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        md5Checksum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public Builder clearMd5Checksum() {
        bitField0_ = (bitField0_ & ~0x00000040);
        // Restores "" from the default instance.
        md5Checksum_ = getDefaultInstance().getMd5Checksum();
        onChanged();
        return this;
      }
      /**
       * <code>optional string md5_checksum = 7;</code>
       */
      public Builder setMd5ChecksumBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000040;
        md5Checksum_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 8 builder storage, has-bit 0x80.
       */
      private Object sha256Checksum_ = "";
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public boolean hasSha256Checksum() {
        return ((bitField0_ & 0x00000080) == 0x00000080);
      }
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public String getSha256Checksum() {
        Object ref = sha256Checksum_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            sha256Checksum_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public ByteString
          getSha256ChecksumBytes() {
        Object ref = sha256Checksum_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          sha256Checksum_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public Builder setSha256Checksum(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        sha256Checksum_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public Builder clearSha256Checksum() {
        bitField0_ = (bitField0_ & ~0x00000080);
        // Restores "" and clears has-bit 0x80.
        sha256Checksum_ = getDefaultInstance().getSha256Checksum();
        onChanged();
        return this;
      }
      /**
       * <code>optional string sha256_checksum = 8;</code>
       */
      public Builder setSha256ChecksumBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000080;
        sha256Checksum_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 9 builder storage, has-bit 0x100.
       */
      private Object openFileProcessName_ = "";
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public boolean hasOpenFileProcessName() {
        return ((bitField0_ & 0x00000100) == 0x00000100);
      }
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public String getOpenFileProcessName() {
        Object ref = openFileProcessName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            openFileProcessName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public ByteString
          getOpenFileProcessNameBytes() {
        Object ref = openFileProcessName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          openFileProcessName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public Builder setOpenFileProcessName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        openFileProcessName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public Builder clearOpenFileProcessName() {
        bitField0_ = (bitField0_ & ~0x00000100);
        // Restores "" and clears has-bit 0x100.
        openFileProcessName_ = getDefaultInstance().getOpenFileProcessName();
        onChanged();
        return this;
      }
      /**
       * <code>optional string open_file_process_name = 9;</code>
       */
      public Builder setOpenFileProcessNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000100;
        openFileProcessName_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 10 builder storage, has-bit 0x200.
       */
      private Object openFileProcessOwnerUsername_ = "";
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public boolean hasOpenFileProcessOwnerUsername() {
        return ((bitField0_ & 0x00000200) == 0x00000200);
      }
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public String getOpenFileProcessOwnerUsername() {
        Object ref = openFileProcessOwnerUsername_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            openFileProcessOwnerUsername_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public ByteString
          getOpenFileProcessOwnerUsernameBytes() {
        Object ref = openFileProcessOwnerUsername_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          openFileProcessOwnerUsername_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public Builder setOpenFileProcessOwnerUsername(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        openFileProcessOwnerUsername_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public Builder clearOpenFileProcessOwnerUsername() {
        bitField0_ = (bitField0_ & ~0x00000200);
        // Restores "" and clears has-bit 0x200.
        openFileProcessOwnerUsername_ = getDefaultInstance().getOpenFileProcessOwnerUsername();
        onChanged();
        return this;
      }
      /**
       * <code>optional string open_file_process_owner_username = 10;</code>
       */
      public Builder setOpenFileProcessOwnerUsernameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000200;
        openFileProcessOwnerUsername_ = value;
        onChanged();
        return this;
      }

      /**
       * Starts at USB, the first BusType constant, matching the message default.
       */
      private com.renrilin.protos.client.FedMetadata.BusType busType_ = com.renrilin.protos.client.FedMetadata.BusType.USB;
      /**
       * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
       */
      public boolean hasBusType() {
        return ((bitField0_ & 0x00000400) == 0x00000400);
      }
      /**
       * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
       */
      public com.renrilin.protos.client.FedMetadata.BusType getBusType() {
        return busType_;
      }
      /**
       * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
       */
      public Builder setBusType(com.renrilin.protos.client.FedMetadata.BusType value) {
        if (value == null) {
          throw new NullPointerException();
        }
        bitField0_ |= 0x00000400;
        busType_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
       */
      public Builder clearBusType() {
        // Clears has-bit 0x400 and restores USB.
        bitField0_ = (bitField0_ & ~0x00000400);
        busType_ = com.renrilin.protos.client.FedMetadata.BusType.USB;
        onChanged();
        return this;
      }

      /**
       * Field 12 builder storage, has-bit 0x800.
       */
      private Object deviceVendorName_ = "";
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public boolean hasDeviceVendorName() {
        return ((bitField0_ & 0x00000800) == 0x00000800);
      }
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public String getDeviceVendorName() {
        Object ref = deviceVendorName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            deviceVendorName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public ByteString
          getDeviceVendorNameBytes() {
        Object ref = deviceVendorName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          deviceVendorName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public Builder setDeviceVendorName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
        deviceVendorName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public Builder clearDeviceVendorName() {
        bitField0_ = (bitField0_ & ~0x00000800);
        // Restores "" and clears has-bit 0x800.
        deviceVendorName_ = getDefaultInstance().getDeviceVendorName();
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_vendor_name = 12;</code>
       */
      public Builder setDeviceVendorNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000800;
        deviceVendorName_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 13 builder storage, has-bit 0x1000.
       */
      private Object deviceName_ = "";
      /**
       * <code>optional string device_name = 13;</code>
       */
      public boolean hasDeviceName() {
        return ((bitField0_ & 0x00001000) == 0x00001000);
      }
      /**
       * <code>optional string device_name = 13;</code>
       */
      public String getDeviceName() {
        Object ref = deviceName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            deviceName_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string device_name = 13;</code>
       */
      public ByteString
          getDeviceNameBytes() {
        Object ref = deviceName_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          deviceName_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string device_name = 13;</code>
       */
      public Builder setDeviceName(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
        deviceName_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_name = 13;</code>
       */
      public Builder clearDeviceName() {
        bitField0_ = (bitField0_ & ~0x00001000);
        // Restores "" and clears has-bit 0x1000.
        deviceName_ = getDefaultInstance().getDeviceName();
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_name = 13;</code>
       */
      public Builder setDeviceNameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00001000;
        deviceName_ = value;
        onChanged();
        return this;
      }

      /**
       * Field 14 builder storage, has-bit 0x2000.
       */
      private Object deviceSerialNumber_ = "";
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public boolean hasDeviceSerialNumber() {
        return ((bitField0_ & 0x00002000) == 0x00002000);
      }
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public String getDeviceSerialNumber() {
        Object ref = deviceSerialNumber_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            deviceSerialNumber_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public ByteString
          getDeviceSerialNumberBytes() {
        Object ref = deviceSerialNumber_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          deviceSerialNumber_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public Builder setDeviceSerialNumber(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00002000;
        deviceSerialNumber_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public Builder clearDeviceSerialNumber() {
        bitField0_ = (bitField0_ & ~0x00002000);
        // Restores "" and clears has-bit 0x2000.
        deviceSerialNumber_ = getDefaultInstance().getDeviceSerialNumber();
        onChanged();
        return this;
      }
      /**
       * <code>optional string device_serial_number = 14;</code>
       */
      public Builder setDeviceSerialNumberBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00002000;
        deviceSerialNumber_ = value;
        onChanged();
        return this;
      }

      /**
       * Starts at 0, the schema default.
       */
      private long deviceCapacity_ ;
      /**
       * <code>optional int64 device_capacity = 15;</code>
       */
      public boolean hasDeviceCapacity() {
        return ((bitField0_ & 0x00004000) == 0x00004000);
      }
      /**
       * <code>optional int64 device_capacity = 15;</code>
       */
      public long getDeviceCapacity() {
        return deviceCapacity_;
      }
      /**
       * <code>optional int64 device_capacity = 15;</code>
       */
      public Builder setDeviceCapacity(long value) {
        bitField0_ |= 0x00004000;
        deviceCapacity_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 device_capacity = 15;</code>
       */
      public Builder clearDeviceCapacity() {
        // Clears has-bit 0x4000 and restores 0.
        bitField0_ = (bitField0_ & ~0x00004000);
        deviceCapacity_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Starts at 0; this field's two-byte tag makes each written value cost at least 3 bytes.
       */
      private long contentChangeTime_ ;
      /**
       * <code>optional int64 content_change_time = 16;</code>
       */
      public boolean hasContentChangeTime() {
        return ((bitField0_ & 0x00008000) == 0x00008000);
      }
      /**
       * <code>optional int64 content_change_time = 16;</code>
       */
      public long getContentChangeTime() {
        return contentChangeTime_;
      }
      /**
       * <code>optional int64 content_change_time = 16;</code>
       */
      public Builder setContentChangeTime(long value) {
        bitField0_ |= 0x00008000;
        contentChangeTime_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 content_change_time = 16;</code>
       */
      public Builder clearContentChangeTime() {
        // Clears has-bit 0x8000 and restores 0.
        bitField0_ = (bitField0_ & ~0x00008000);
        contentChangeTime_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Starts at 0, the schema default.
       */
      private long createTime_ ;
      /**
       * <code>optional int64 create_time = 17;</code>
       */
      public boolean hasCreateTime() {
        return ((bitField0_ & 0x00010000) == 0x00010000);
      }
      /**
       * <code>optional int64 create_time = 17;</code>
       */
      public long getCreateTime() {
        return createTime_;
      }
      /**
       * <code>optional int64 create_time = 17;</code>
       */
      public Builder setCreateTime(long value) {
        bitField0_ |= 0x00010000;
        createTime_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional int64 create_time = 17;</code>
       */
      public Builder clearCreateTime() {
        // Clears has-bit 0x10000 and restores 0.
        bitField0_ = (bitField0_ & ~0x00010000);
        createTime_ = 0L;
        onChanged();
        return this;
      }

      /**
       * Field 18 builder storage, has-bit 0x20000.
       */
      private Object fileOwnerUsername_ = "";
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public boolean hasFileOwnerUsername() {
        return ((bitField0_ & 0x00020000) == 0x00020000);
      }
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public String getFileOwnerUsername() {
        Object ref = fileOwnerUsername_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            fileOwnerUsername_ = s;
          }
          return s;
        } else {
          return (String) ref;
        }
      }
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public ByteString
          getFileOwnerUsernameBytes() {
        Object ref = fileOwnerUsername_;
        if (ref instanceof String) {
          ByteString b = 
              ByteString.copyFromUtf8(
                  (String) ref);
          fileOwnerUsername_ = b;
          return b;
        } else {
          return (ByteString) ref;
        }
      }
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public Builder setFileOwnerUsername(
          String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00020000;
        fileOwnerUsername_ = value;
        onChanged();
        return this;
      }
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public Builder clearFileOwnerUsername() {
        bitField0_ = (bitField0_ & ~0x00020000);
        // Restores "" and clears has-bit 0x20000.
        fileOwnerUsername_ = getDefaultInstance().getFileOwnerUsername();
        onChanged();
        return this;
      }
      /**
       * <code>optional string file_owner_username = 18;</code>
       */
      public Builder setFileOwnerUsernameBytes(
          ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00020000;
        fileOwnerUsername_ = value;
        onChanged();
        return this;
      }

      // @@protoc_insertion_point(builder_scope:com.renrilin.protos.client.FileEventFEDMetadata)
    }

    static {
      // Runs when the message class is first initialized; the noInit constructor skips the builder
      // path, which would need a default instance that does not exist yet.
      defaultInstance = new FileEventFEDMetadata(true);
      // Fills the shared instance with schema defaults; its has-bits stay 0, so every has method
      // on it returns false.
      defaultInstance.initFields();
    }

    // @@protoc_insertion_point(class_scope:com.renrilin.protos.client.FileEventFEDMetadata)
  }

  /**
   * Message descriptor, assigned once by the outer static block;
   * FileEventFEDMetadata.getDescriptor and the Builder read it.
   */
  private static final Descriptors.Descriptor
    internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor;
  /**
   * Reflection table that the message and the Builder both return from
   * internalGetFieldAccessorTable.
   */
  private static
    GeneratedMessage.FieldAccessorTable internal_static_com_renrilin_protos_client_FileEventFEDMetadata_fieldAccessorTable;

  /**
   * File-level descriptor from which the enums and the message fetch their own descriptors by
   * index.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned inside the assigner callback below, during internalBuildGeneratedFileFrom.
   */
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized schema split into several string literals; the library joins the pieces and
    // parses them into a file descriptor.
    String[] descriptorData = {
      "\n\031client/fed_metadata.proto\022\030com.code42.p" +
      "rotos.client\"\305\004\n\024FileEventFEDMetadata\022J\n" +
      "\025FED_to_FFS_event_type\030\001 \001(\0162+.com.code4" +
      "2.protos.client.FEDtoFFSEventType\022\036\n\026mim" +
      "e_type_by_extension\030\002 \001(\t\022\032\n\022mime_type_" +
      "by_bytes\030\003 \001(\t\022\021\n\tmime_type\030\004 \001(\t\022\035\n\025la" +
      "st_modified_time_ms\030\005 \001(\003\022\016\n\006length\030\006 \001" +
      "(\003\022\024\n\014md5_checksum\030\007 \001(\t\022\027\n\017sha256_chec" +
      "ksum\030\010 \001(\t\022\036\n\026open_file_process_name\030\t " +
      "\001(\t\022(\n open_file_process_owner_username\030" +
      "\n \001(\t\0223\n\010bus_type\030\013 \001(\0162!.com.code42.pro",
      "tos.client.BusType\022\032\n\022device_vendor_name" +
      "\030\014 \001(\t\022\023\n\013device_name\030\r \001(\t\022\034\n\024device_s" +
      "erial_number\030\016 \001(\t\022\027\n\017device_capacity\030\017 " +
      "\001(\003\022\033\n\023content_change_time\030\020 \001(\003\022\023\n\013cre" +
      "ate_time\030\021 \001(\003\022\033\n\023file_owner_username\030\022" +
      " \001(\t*e\n\007BusType\022\007\n\003USB\020\000\022\007\n\003PCI\020\001\022\010\n\004SAT" +
      "A\020\002\022\014\n\010FIREWIRE\020\003\022\017\n\013THUNDERBOLT\020\004\022\010\n\004S" +
      "CSI\020\005\022\006\n\002SD\020\006\022\r\n\tNOT_KNOWN\020\007*F\n\021FEDtoFFS" +
      "EventType\022\023\n\017EXTERNAL_DEVICE\020\000\022\034\n\030APPLIC" +
      "ATION_EXFILTRATION\020\001"
    };
    // Callback the library invokes once the file descriptor is built; it publishes the root before
    // the lines below read it.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            // Must be stored here because getDescriptor, used right after the build call, returns
            // this field.
            descriptor = root;
            // Returning null reports that no extensions need registering for this file.
            return null;
          }
        };
    // Builds and cross-links the file descriptor; the empty array means it depends on no other
    // schema files.
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
    // The message is message type 0 of the file; this position must match the schema for the
    // lookup to be correct.
    internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are matched, in order, to the descriptor's fields and resolved to methods such as
    // getFEDToFFSEventType and setBusType; a missing or misordered name breaks reflective access
    // to that field.
    internal_static_com_renrilin_protos_client_FileEventFEDMetadata_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_com_renrilin_protos_client_FileEventFEDMetadata_descriptor,
        new String[] { "FEDToFFSEventType", "MimeTypeByExtension", "MimeTypeByBytes", "MimeType", "LastModifiedTimeMs", "Length", "Md5Checksum", "Sha256Checksum", "OpenFileProcessName", "OpenFileProcessOwnerUsername", "BusType", "DeviceVendorName", "DeviceName", "DeviceSerialNumber", "DeviceCapacity", "ContentChangeTime", "CreateTime", "FileOwnerUsername", });
  }

  // @@protoc_insertion_point(outer_class_scope)
}
