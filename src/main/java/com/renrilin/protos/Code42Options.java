/*
 * Holds the protobuf descriptor of the options file and the two custom options it declares: a
 * message option that extends MessageOptions and a file option that extends FileOptions. A static
 * block builds the file descriptor from its serialized form, which depends on descriptor.proto.
 * The extension fields are then bound to that descriptor's extensions, and their values are read
 * back as DynamicMessages.
 */
package com.renrilin.protos;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.GeneratedMessage;

/**
 * Outer holder for the custom options that the message files declare (a message option and a file
 * option) and for the options file descriptor. The option values are read as DynamicMessages of
 * the option message types.
 */
public final class Code42Options {
  private Code42Options() {}
  /**
   * Both extensions must be in the registry that is used to parse descriptors; without them, the
   * option values are kept as unknown fields.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registry.add(Code42Options.code42Option);
    registry.add(Code42Options.objectivecFileOptions);
  }

  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static Descriptors.FileDescriptor
      descriptor;
  static {
    // The serialized file descriptor, split across string literals and parsed exactly as written.
    String[] descriptorData = {
      "\n\024code42_options.proto\022\023com.re" +
      "nrilin.protos\032 google/protobuf/descri" +
      "ptor.proto\"6\n\027GeneratorMessageOptio" +
      "ns\022\033\n\023objectivec_generate\030\r" +
      " \001(\010\"-\n\025ObjectivecFileOptions" +
      "\022\024\n\014class_prefix\030\002 \001(" +
      "\t:e\n\rcode42_option\022\037.google.pro" +
      "tobuf.MessageOptions\030\360\007 \001(\013" +
      "2,.com.renrilin.protos.GeneratorMessageO" +
      "ptions:j\n\027objectivec_file_options\022" +
      "\034.google.protobuf.FileOptions\030\352" +
      "\007 \001(\0132*.com.renrilin.protos.Obj" +
      "ectivecFileOptionsB$\n\023com.renrilin.p" +
      "rotosB\rCode42Options"
    };
    // The assigner stores the built root in the static field; returning null means no registry is
    // needed to re-parse the file's own options.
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
          DescriptorProtos.getDescriptor(),
        }, assigner);
  }

  /**
   * Field number of the message option inside MessageOptions.
   */
  public static final int CODE42_OPTION_FIELD_NUMBER = 1008;
  /**
   * <code>extend .google.protobuf.MessageOptions { ... }</code>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      DescriptorProtos.MessageOptions,
      DynamicMessage> code42Option = GeneratedMessage
          .newFileScopedGeneratedExtension(
        DynamicMessage.class,
        DynamicMessage.getDefaultInstance(getDescriptor().getMessageTypes().get(0)));
  public static final int OBJECTIVEC_FILE_OPTIONS_FIELD_NUMBER = 1002;
  /**
   * <code>extend .google.protobuf.FileOptions { ... }</code>
   */
  public static final
    GeneratedMessage.GeneratedExtension<
      DescriptorProtos.FileOptions,
      DynamicMessage> objectivecFileOptions = GeneratedMessage
          .newFileScopedGeneratedExtension(
        DynamicMessage.class,
        DynamicMessage.getDefaultInstance(getDescriptor().getMessageTypes().get(1)));

  static {
    // Both extensions were created before they were tied to a descriptor; this block runs after
    // them in textual order and binds extensions 0 and 1 of the file, matching message types 0 and
    // 1 used for their defaults.
    code42Option.internalInit(descriptor.getExtensions().get(0));
    objectivecFileOptions.internalInit(descriptor.getExtensions().get(1));
  }

  // @@protoc_insertion_point(outer_class_scope)
}
