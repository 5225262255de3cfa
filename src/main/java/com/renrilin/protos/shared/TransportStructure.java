package com.renrilin.protos.shared;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * Outer holder for the transport enums and the file descriptor.
 */
public final class TransportStructure {
  private TransportStructure() {}
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
  }
  /**
   * Protobuf enum {@code com.renrilin.protos.shared.TransportBlockEncryptionType}
   */
  public enum TransportBlockEncryptionType
      implements ProtocolMessageEnum {
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_NONE = 0;</code>
     */
    BLOCK_ENCRYPTION_TYPE_NONE(0, 0),
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_BLOWFISH_128 = 1;</code>
     */
    BLOCK_ENCRYPTION_TYPE_BLOWFISH_128(1, 1),
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_BLOWFISH_448 = 2;</code>
     */
    BLOCK_ENCRYPTION_TYPE_BLOWFISH_448(2, 2),
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_128 = 3;</code>
     */
    BLOCK_ENCRYPTION_TYPE_AES_128(3, 3),
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_256 = 4;</code>
     */
    BLOCK_ENCRYPTION_TYPE_AES_256(4, 4),
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV = 6;</code>
     */
    BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV(5, 6),
    ;

    /**
     * <code>BLOCK_ENCRYPTION_TYPE_NONE = 0;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_NONE_VALUE = 0;
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_BLOWFISH_128 = 1;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_BLOWFISH_128_VALUE = 1;
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_BLOWFISH_448 = 2;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_BLOWFISH_448_VALUE = 2;
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_128 = 3;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_AES_128_VALUE = 3;
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_256 = 4;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_AES_256_VALUE = 4;
    /**
     * <code>BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV = 6;</code>
     */
    public static final int BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV_VALUE = 6;


    public final int getNumber() { return value; }

    public static TransportBlockEncryptionType valueOf(int value) {
      switch (value) {
        case 0: return BLOCK_ENCRYPTION_TYPE_NONE;
        case 1: return BLOCK_ENCRYPTION_TYPE_BLOWFISH_128;
        case 2: return BLOCK_ENCRYPTION_TYPE_BLOWFISH_448;
        case 3: return BLOCK_ENCRYPTION_TYPE_AES_128;
        case 4: return BLOCK_ENCRYPTION_TYPE_AES_256;
        case 6: return BLOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<TransportBlockEncryptionType>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static Internal.EnumLiteMap<TransportBlockEncryptionType>
        internalValueMap =
          new Internal.EnumLiteMap<TransportBlockEncryptionType>() {
            public TransportBlockEncryptionType findValueByNumber(int number) {
              return TransportBlockEncryptionType.valueOf(number);
            }
          };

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
      return TransportStructure.getDescriptor().getEnumTypes().get(0);
    }

    private static final TransportBlockEncryptionType[] VALUES = values();

    public static TransportBlockEncryptionType valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      return VALUES[desc.getIndex()];
    }

    private final int index;
    private final int value;

    private TransportBlockEncryptionType(int index, int value) {
      this.index = index;
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:com.renrilin.protos.shared.TransportBlockEncryptionType)
  }


  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    String[] descriptorData = {
      "\n\032shared/transport.structure\022\032" +
      "com.renrilin.protos.shared*\201\002\n\034" +
      "TransportBlockEncryptionType\022\036\n\032" +
      "BLOCK_ENCRYPTION_TYPE_NONE\020\000\022&\n" +
      "\"BLOCK_ENCRYPTION_TYPE_BLOWFISH_128\020" +
      "\001\022&\n\"BLOCK_ENCRYPTION_TYPE_BLOWF" +
      "ISH_448\020\002\022!\n\035BLOCK_ENCRYPTI" +
      "ON_TYPE_AES_128\020\003\022!\n\035BLOCK_" +
      "ENCRYPTION_TYPE_AES_256\020\004\022+\n'B" +
      "LOCK_ENCRYPTION_TYPE_AES_256_RANDOM_IV\020" +
      "\006B\024B\022TransportStructure"
    };
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
        new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
          public ExtensionRegistry assignDescriptors(
              Descriptors.FileDescriptor root) {
            descriptor = root;
            return null;
          }
        };
    Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        }, assigner);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
