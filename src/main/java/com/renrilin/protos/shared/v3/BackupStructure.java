package com.renrilin.protos.shared.v3;

import com.renrilin.protos.Code42Options;
import com.google.protobuf.AbstractMessageLite;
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
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupStructure {
   private static final Descriptors.Descriptor internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_fieldAccessorTable;
   private static final Descriptors.Descriptor internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor;
   private static GeneratedMessage.FieldAccessorTable internal_static_com_renrilin_protos_shared_v3_BackupSetStats_fieldAccessorTable;
   private static Descriptors.FileDescriptor descriptor;

   // Builds the file descriptor from its serialized form and wires up the message descriptors.
   static {
      String[] descriptorData = {"\n\u001ashared/v3/backup.structure\u0012\u001bcom.code42.protos.shared.v3\u001a\u0014code42_options.proto\"\u00f0\u0002\n\u0010BackupUsageStats\u0012\u0019\n\u0011num_files_scanned\u0018\u0001 \u0001(\u0005\u0012\u0019\n\u0011num_bytes_scanned\u0018\u0002 \u0001(\u0003\u0012\u001b\n\u0013num_remaining_files\u0018\u0003 \u0001(\u0005\u0012\"\n\u001anum_remaining_source_bytes\u0018\u0004 \u0001(\u0003\u0012\u0015\n\rarchive_bytes\u0018\u0005 \u0001(\u0003\u0012\u0015\n\rsend_rate_avg\u0018\u0006 \u0001(\u0001\u0012\u001a\n\u0012completed_rate_avg\u0018\u0007 \u0001(\u0001\u0012\u001c\n\u0014last_backup_activity\u0018\b \u0001(\u0003\u0012\u001d\n\u0015last_backup_completed\u0018\t \u0001(\u0003\u0012\u0010\n\bscanning\u0018\n \u0001(\b\u0012E\n\u0010backup_set_stats\u0018\u000b \u0003(\u000b2+",
            ".com.code42.protos.shared.v3.BackupSetStats:\u0005\u0082?\u0002h\0\"\u00b9\u0003\n\u000eBackupSetStats\u0012\u0015\n\rbackup_set_id\u0018\u0001 \u0001(\u0003\u0012\u001d\n\u0015next_backup_timestamp\u0018\u0002 \u0001(\u0003\u0012\u001d\n\u0015last_backup_timestamp\u0018\u0003 \u0001(\u0003\u0012'\n\u001flast_completed_backup_timestamp\u0018\u0004 \u0001(\u0003\u0012\u0013\n\u000bis_scanning\u0018\u0005 \u0001(\b\u0012\u0019\n\u0011num_files_scanned\u0018\u0006 \u0001(\u0005\u0012\u0019\n\u0011num_bytes_scanned\u0018\u0007 \u0001(\u0003\u0012\u001b\n\u0013num_remaining_files\u0018\b \u0001(\u0005\u0012\"\n\u001anum_remaining_source_bytes\u0018\t \u0001(\u0003\u0012\u0013\n\u000bnum_retries\u0018\n \u0001(\u0005\u0012\u0015\n\ris_file_check\u0018\u000b \u0001(\b\u0012\u001b\n\u0013num_scheduled_fil",
            "es\u0018\f \u0001(\u0005\u0012\u001b\n\u0013num_scheduled_bytes\u0018\r \u0001(\u0003\u0012\u001b\n\u0013next_scheduled_time\u0018\u000e \u0001(\u0003\u0012\u0013\n\u000btarget_guid\u0018\u000f \u0001(\u0003:\u0005\u0082?\u0002h\0*\u009d\u0002\n\u000eBackupStopCode\u0012\b\n\u0004NONE\u0010\u0001\u0012\n\n\u0006NORMAL\u0010\u0002\u0012\u0011\n\rUSING_ANOTHER\u0010\u0003\u0012\r\n\tNOT_USING\u0010\u0004\u0012\n\n\u0006PAUSED\u0010\u0005\u0012\u0015\n\u0011VALIDATION_NEEDED\u0010\u0006\u0012\u000e\n\nVALIDATING\u0010\u0007\u0012\r\n\tRESTORING\u0010\b\u0012\f\n\bDISABLED\u0010\t\u0012\u000e\n\nDISCONNECT\u0010\n\u0012\u000b\n\u0007STALLED\u0010\u000b\u0012\u0014\n\u0010CLEAR_FILE_TODOS\u0010\f\u0012\u0014\n\u0010TARGET_NOT_READY\u0010\r\u0012\u0017\n\u0013TARGET_OUT_OF_SPACE\u0010\u000e\u0012\n\n\u0006CLOSED\u0010\u000f\u0012\b\n\u0004BUSY\u0010\u0010\u0012\u000b\n\u0007BATTERY\u0010\u0011B\u0019B\u000fBackupStructur",
            "e\u00d2>\u0005\u0012\u0003PB_"};
      Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
         public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
            BackupStructure.descriptor = root;
            return null;
         }
      };
      Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[]{Code42Options.getDescriptor()}, assigner);
      internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
      internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor,
            new String[]{"NumFilesScanned", "NumBytesScanned", "NumRemainingFiles", "NumRemainingSourceBytes",
            "ArchiveBytes", "SendRateAvg", "CompletedRateAvg", "LastBackupActivity", "LastBackupCompleted",
            "Scanning", "BackupSetStats"});
      internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(1);
      internal_static_com_renrilin_protos_shared_v3_BackupSetStats_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor,
            new String[]{"BackupSetId", "NextBackupTimestamp", "LastBackupTimestamp",
            "LastCompletedBackupTimestamp", "IsScanning", "NumFilesScanned", "NumBytesScanned", "NumRemainingFiles",
            "NumRemainingSourceBytes", "NumRetries", "IsFileCheck", "NumScheduledFiles", "NumScheduledBytes",
            "NextScheduledTime", "TargetGuid"});
      ExtensionRegistry registry = ExtensionRegistry.newInstance();
      registry.add(Code42Options.code42Option);
      registry.add(Code42Options.code42Option);
      registry.add(Code42Options.objectivecFileOptions);
      Descriptors.FileDescriptor.internalUpdateFileDescriptor(BackupStructure.descriptor, registry);
      Code42Options.getDescriptor();
   }

   private BackupStructure() {
   }

   public static void registerAllExtensions(ExtensionRegistry registry) {
   }

   public static Descriptors.FileDescriptor getDescriptor() {
      return descriptor;
   }

   public interface BackupUsageStatsOrBuilder extends MessageOrBuilder {
      boolean hasNumFilesScanned();

      int getNumFilesScanned();

      boolean hasNumBytesScanned();

      long getNumBytesScanned();

      boolean hasNumRemainingFiles();

      int getNumRemainingFiles();

      boolean hasNumRemainingSourceBytes();

      long getNumRemainingSourceBytes();

      boolean hasArchiveBytes();

      long getArchiveBytes();

      boolean hasSendRateAvg();

      double getSendRateAvg();

      boolean hasCompletedRateAvg();

      double getCompletedRateAvg();

      boolean hasLastBackupActivity();

      long getLastBackupActivity();

      boolean hasLastBackupCompleted();

      long getLastBackupCompleted();

      boolean hasScanning();

      boolean getScanning();

      List<BackupStructure.BackupSetStats> getBackupSetStatsList();

      BackupStructure.BackupSetStats getBackupSetStats(int index);

      int getBackupSetStatsCount();

      List<? extends BackupStructure.BackupSetStatsOrBuilder> getBackupSetStatsOrBuilderList();

      BackupStructure.BackupSetStatsOrBuilder getBackupSetStatsOrBuilder(int index);
   }

   public static final class BackupUsageStats extends GeneratedMessage implements BackupStructure.BackupUsageStatsOrBuilder {
      private int bitField0_;
      public static final int NUM_FILES_SCANNED_FIELD_NUMBER = 1;
      private int numFilesScanned_;
      public static final int NUM_BYTES_SCANNED_FIELD_NUMBER = 2;
      private long numBytesScanned_;
      public static final int NUM_REMAINING_FILES_FIELD_NUMBER = 3;
      private int numRemainingFiles_;
      public static final int NUM_REMAINING_SOURCE_BYTES_FIELD_NUMBER = 4;
      private long numRemainingSourceBytes_;
      public static final int ARCHIVE_BYTES_FIELD_NUMBER = 5;
      private long archiveBytes_;
      public static final int SEND_RATE_AVG_FIELD_NUMBER = 6;
      private double sendRateAvg_;
      public static final int COMPLETED_RATE_AVG_FIELD_NUMBER = 7;
      private double completedRateAvg_;
      public static final int LAST_BACKUP_ACTIVITY_FIELD_NUMBER = 8;
      private long lastBackupActivity_;
      public static final int LAST_BACKUP_COMPLETED_FIELD_NUMBER = 9;
      private long lastBackupCompleted_;
      public static final int SCANNING_FIELD_NUMBER = 10;
      private boolean scanning_;
      public static final int BACKUP_SET_STATS_FIELD_NUMBER = 11;
      private List<BackupStructure.BackupSetStats> backupSetStats_;
      private final UnknownFieldSet unknownFields;
      public static Parser<BackupStructure.BackupUsageStats> PARSER = new AbstractParser<BackupStructure.BackupUsageStats>() {
         public BackupStructure.BackupUsageStats parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new BackupStructure.BackupUsageStats(input, extensionRegistry);
         }
      };
      private static final BackupStructure.BackupUsageStats defaultInstance;
      private static final long serialVersionUID = 0L;

      private BackupUsageStats(GeneratedMessage.Builder<?> builder) {
         super(builder);
         this.unknownFields = builder.getUnknownFields();
      }

      private BackupUsageStats(boolean noInit) {
         this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }

      public static BackupStructure.BackupUsageStats getDefaultInstance() {
         return defaultInstance;
      }

      public BackupStructure.BackupUsageStats getDefaultInstanceForType() {
         return defaultInstance;
      }

      public final UnknownFieldSet getUnknownFields() {
         return this.unknownFields;
      }

      private BackupUsageStats(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         this.initFields();
         int mutable_bitField0_ = 0;
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 8:
                  this.bitField0_ |= 1;
                  this.numFilesScanned_ = input.readInt32();
                  break;
               case 16:
                  this.bitField0_ |= 2;
                  this.numBytesScanned_ = input.readInt64();
                  break;
               case 24:
                  this.bitField0_ |= 4;
                  this.numRemainingFiles_ = input.readInt32();
                  break;
               case 32:
                  this.bitField0_ |= 8;
                  this.numRemainingSourceBytes_ = input.readInt64();
                  break;
               case 40:
                  this.bitField0_ |= 16;
                  this.archiveBytes_ = input.readInt64();
                  break;
               case 49:
                  this.bitField0_ |= 32;
                  this.sendRateAvg_ = input.readDouble();
                  break;
               case 57:
                  this.bitField0_ |= 64;
                  this.completedRateAvg_ = input.readDouble();
                  break;
               case 64:
                  this.bitField0_ |= 128;
                  this.lastBackupActivity_ = input.readInt64();
                  break;
               case 72:
                  this.bitField0_ |= 256;
                  this.lastBackupCompleted_ = input.readInt64();
                  break;
               case 80:
                  this.bitField0_ |= 512;
                  this.scanning_ = input.readBool();
                  break;
               case 90:
                  if ((mutable_bitField0_ & 1024) != 1024) {
                     this.backupSetStats_ = new ArrayList<>();
                     mutable_bitField0_ |= 1024;
                  }

                  this.backupSetStats_.add(input.readMessage(BackupStructure.BackupSetStats.PARSER, extensionRegistry));
                  break;
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
         } finally {
            if ((mutable_bitField0_ & 1024) == 1024) {
               this.backupSetStats_ = Collections.unmodifiableList(this.backupSetStats_);
            }

            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }

      public static final Descriptors.Descriptor getDescriptor() {
         return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor;
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
         return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_fieldAccessorTable.ensureFieldAccessorsInitialized(BackupStructure.BackupUsageStats.class, BackupStructure.BackupUsageStats.Builder.class);
      }

      public Parser<BackupStructure.BackupUsageStats> getParserForType() {
         return PARSER;
      }

      public boolean hasNumFilesScanned() {
         return (this.bitField0_ & 1) == 1;
      }

      public int getNumFilesScanned() {
         return this.numFilesScanned_;
      }

      public boolean hasNumBytesScanned() {
         return (this.bitField0_ & 2) == 2;
      }

      public long getNumBytesScanned() {
         return this.numBytesScanned_;
      }

      public boolean hasNumRemainingFiles() {
         return (this.bitField0_ & 4) == 4;
      }

      public int getNumRemainingFiles() {
         return this.numRemainingFiles_;
      }

      public boolean hasNumRemainingSourceBytes() {
         return (this.bitField0_ & 8) == 8;
      }

      public long getNumRemainingSourceBytes() {
         return this.numRemainingSourceBytes_;
      }

      public boolean hasArchiveBytes() {
         return (this.bitField0_ & 16) == 16;
      }

      public long getArchiveBytes() {
         return this.archiveBytes_;
      }

      public boolean hasSendRateAvg() {
         return (this.bitField0_ & 32) == 32;
      }

      public double getSendRateAvg() {
         return this.sendRateAvg_;
      }

      public boolean hasCompletedRateAvg() {
         return (this.bitField0_ & 64) == 64;
      }

      public double getCompletedRateAvg() {
         return this.completedRateAvg_;
      }

      public boolean hasLastBackupActivity() {
         return (this.bitField0_ & 128) == 128;
      }

      public long getLastBackupActivity() {
         return this.lastBackupActivity_;
      }

      public boolean hasLastBackupCompleted() {
         return (this.bitField0_ & 256) == 256;
      }

      public long getLastBackupCompleted() {
         return this.lastBackupCompleted_;
      }

      public boolean hasScanning() {
         return (this.bitField0_ & 512) == 512;
      }

      public boolean getScanning() {
         return this.scanning_;
      }

      public List<BackupStructure.BackupSetStats> getBackupSetStatsList() {
         return this.backupSetStats_;
      }

      public List<? extends BackupStructure.BackupSetStatsOrBuilder> getBackupSetStatsOrBuilderList() {
         return this.backupSetStats_;
      }

      public int getBackupSetStatsCount() {
         return this.backupSetStats_.size();
      }

      public BackupStructure.BackupSetStats getBackupSetStats(int index) {
         return (BackupStructure.BackupSetStats)this.backupSetStats_.get(index);
      }

      public BackupStructure.BackupSetStatsOrBuilder getBackupSetStatsOrBuilder(int index) {
         return (BackupStructure.BackupSetStatsOrBuilder)this.backupSetStats_.get(index);
      }

      private void initFields() {
         this.numFilesScanned_ = 0;
         this.numBytesScanned_ = 0L;
         this.numRemainingFiles_ = 0;
         this.numRemainingSourceBytes_ = 0L;
         this.archiveBytes_ = 0L;
         this.sendRateAvg_ = 0.0D;
         this.completedRateAvg_ = 0.0D;
         this.lastBackupActivity_ = 0L;
         this.lastBackupCompleted_ = 0L;
         this.scanning_ = false;
         this.backupSetStats_ = Collections.emptyList();
      }

      private byte memoizedIsInitialized = -1;

      public final boolean isInitialized() {
         byte isInitialized = this.memoizedIsInitialized;
         if (isInitialized != -1) {
            return isInitialized == 1;
         } else {
            this.memoizedIsInitialized = 1;
            return true;
         }
      }

      public void writeTo(CodedOutputStream output) throws IOException {
         this.getSerializedSize();
         if ((this.bitField0_ & 1) == 1) {
            output.writeInt32(1, this.numFilesScanned_);
         }

         if ((this.bitField0_ & 2) == 2) {
            output.writeInt64(2, this.numBytesScanned_);
         }

         if ((this.bitField0_ & 4) == 4) {
            output.writeInt32(3, this.numRemainingFiles_);
         }

         if ((this.bitField0_ & 8) == 8) {
            output.writeInt64(4, this.numRemainingSourceBytes_);
         }

         if ((this.bitField0_ & 16) == 16) {
            output.writeInt64(5, this.archiveBytes_);
         }

         if ((this.bitField0_ & 32) == 32) {
            output.writeDouble(6, this.sendRateAvg_);
         }

         if ((this.bitField0_ & 64) == 64) {
            output.writeDouble(7, this.completedRateAvg_);
         }

         if ((this.bitField0_ & 128) == 128) {
            output.writeInt64(8, this.lastBackupActivity_);
         }

         if ((this.bitField0_ & 256) == 256) {
            output.writeInt64(9, this.lastBackupCompleted_);
         }

         if ((this.bitField0_ & 512) == 512) {
            output.writeBool(10, this.scanning_);
         }

         for(int i = 0; i < this.backupSetStats_.size(); ++i) {
            output.writeMessage(11, this.backupSetStats_.get(i));
         }

         this.getUnknownFields().writeTo(output);
      }

      private int memoizedSerializedSize = -1;

      public int getSerializedSize() {
         int size = this.memoizedSerializedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
               size += CodedOutputStream.computeInt32Size(1, this.numFilesScanned_);
            }

            if ((this.bitField0_ & 2) == 2) {
               size += CodedOutputStream.computeInt64Size(2, this.numBytesScanned_);
            }

            if ((this.bitField0_ & 4) == 4) {
               size += CodedOutputStream.computeInt32Size(3, this.numRemainingFiles_);
            }

            if ((this.bitField0_ & 8) == 8) {
               size += CodedOutputStream.computeInt64Size(4, this.numRemainingSourceBytes_);
            }

            if ((this.bitField0_ & 16) == 16) {
               size += CodedOutputStream.computeInt64Size(5, this.archiveBytes_);
            }

            if ((this.bitField0_ & 32) == 32) {
               size += CodedOutputStream.computeDoubleSize(6, this.sendRateAvg_);
            }

            if ((this.bitField0_ & 64) == 64) {
               size += CodedOutputStream.computeDoubleSize(7, this.completedRateAvg_);
            }

            if ((this.bitField0_ & 128) == 128) {
               size += CodedOutputStream.computeInt64Size(8, this.lastBackupActivity_);
            }

            if ((this.bitField0_ & 256) == 256) {
               size += CodedOutputStream.computeInt64Size(9, this.lastBackupCompleted_);
            }

            if ((this.bitField0_ & 512) == 512) {
               size += CodedOutputStream.computeBoolSize(10, this.scanning_);
            }

            for(int i = 0; i < this.backupSetStats_.size(); ++i) {
               size += CodedOutputStream.computeMessageSize(11, this.backupSetStats_.get(i));
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
         }
      }

      protected Object writeReplace() throws ObjectStreamException {
         return super.writeReplace();
      }

      public static BackupStructure.BackupUsageStats parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(data);
      }

      public static BackupStructure.BackupUsageStats parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BackupStructure.BackupUsageStats parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(data);
      }

      public static BackupStructure.BackupUsageStats parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BackupStructure.BackupUsageStats parseFrom(InputStream input) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(input);
      }

      public static BackupStructure.BackupUsageStats parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupUsageStats parseDelimitedFrom(InputStream input) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseDelimitedFrom(input);
      }

      public static BackupStructure.BackupUsageStats parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseDelimitedFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupUsageStats parseFrom(CodedInputStream input) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(input);
      }

      public static BackupStructure.BackupUsageStats parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupUsageStats)PARSER.parseFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupUsageStats.Builder newBuilder() {
         return BackupStructure.BackupUsageStats.Builder.create();
      }

      public BackupStructure.BackupUsageStats.Builder newBuilderForType() {
         return newBuilder();
      }

      public static BackupStructure.BackupUsageStats.Builder newBuilder(BackupStructure.BackupUsageStats prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public BackupStructure.BackupUsageStats.Builder toBuilder() {
         return newBuilder(this);
      }

      protected BackupStructure.BackupUsageStats.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
         BackupStructure.BackupUsageStats.Builder builder = new BackupStructure.BackupUsageStats.Builder(parent);
         return builder;
      }

      static {
         defaultInstance = new BackupStructure.BackupUsageStats(true);
         defaultInstance.initFields();
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessage.Builder<BackupStructure.BackupUsageStats.Builder> implements BackupStructure.BackupUsageStatsOrBuilder {
         private int bitField0_;
         private int numFilesScanned_;
         private long numBytesScanned_;
         private int numRemainingFiles_;
         private long numRemainingSourceBytes_;
         private long archiveBytes_;
         private double sendRateAvg_;
         private double completedRateAvg_;
         private long lastBackupActivity_;
         private long lastBackupCompleted_;
         private boolean scanning_;
         private List<BackupStructure.BackupSetStats> backupSetStats_ = Collections.emptyList();
         private RepeatedFieldBuilder<BackupStructure.BackupSetStats, BackupStructure.BackupSetStats.Builder, BackupStructure.BackupSetStatsOrBuilder> backupSetStatsBuilder_;

         public static final Descriptors.Descriptor getDescriptor() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor;
         }

         protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_fieldAccessorTable.ensureFieldAccessorsInitialized(BackupStructure.BackupUsageStats.class, BackupStructure.BackupUsageStats.Builder.class);
         }

         private Builder() {
            this.maybeForceBuilderInitialization();
         }

         private Builder(GeneratedMessage.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
         }

         private void maybeForceBuilderInitialization() {
            if (BackupStructure.BackupUsageStats.alwaysUseFieldBuilders) {
               this.getBackupSetStatsFieldBuilder();
            }

         }

         private static BackupStructure.BackupUsageStats.Builder create() {
            return new BackupStructure.BackupUsageStats.Builder();
         }

         public BackupStructure.BackupUsageStats.Builder clear() {
            super.clear();
            this.numFilesScanned_ = 0;
            this.bitField0_ &= -2;
            this.numBytesScanned_ = 0L;
            this.bitField0_ &= -3;
            this.numRemainingFiles_ = 0;
            this.bitField0_ &= -5;
            this.numRemainingSourceBytes_ = 0L;
            this.bitField0_ &= -9;
            this.archiveBytes_ = 0L;
            this.bitField0_ &= -17;
            this.sendRateAvg_ = 0.0D;
            this.bitField0_ &= -33;
            this.completedRateAvg_ = 0.0D;
            this.bitField0_ &= -65;
            this.lastBackupActivity_ = 0L;
            this.bitField0_ &= -129;
            this.lastBackupCompleted_ = 0L;
            this.bitField0_ &= -257;
            this.scanning_ = false;
            this.bitField0_ &= -513;
            if (this.backupSetStatsBuilder_ == null) {
               this.backupSetStats_ = Collections.emptyList();
               this.bitField0_ &= -1025;
            } else {
               this.backupSetStatsBuilder_.clear();
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clone() {
            return create().mergeFrom(this.buildPartial());
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupUsageStats_descriptor;
         }

         public BackupStructure.BackupUsageStats getDefaultInstanceForType() {
            return BackupStructure.BackupUsageStats.getDefaultInstance();
         }

         public BackupStructure.BackupUsageStats build() {
            BackupStructure.BackupUsageStats result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public BackupStructure.BackupUsageStats buildPartial() {
            BackupStructure.BackupUsageStats result = new BackupStructure.BackupUsageStats(this);
            int from_bitField0_ = this.bitField0_;
            int to_bitField0_ = 0;
            if ((from_bitField0_ & 1) == 1) {
               to_bitField0_ |= 1;
            }

            result.numFilesScanned_ = this.numFilesScanned_;
            if ((from_bitField0_ & 2) == 2) {
               to_bitField0_ |= 2;
            }

            result.numBytesScanned_ = this.numBytesScanned_;
            if ((from_bitField0_ & 4) == 4) {
               to_bitField0_ |= 4;
            }

            result.numRemainingFiles_ = this.numRemainingFiles_;
            if ((from_bitField0_ & 8) == 8) {
               to_bitField0_ |= 8;
            }

            result.numRemainingSourceBytes_ = this.numRemainingSourceBytes_;
            if ((from_bitField0_ & 16) == 16) {
               to_bitField0_ |= 16;
            }

            result.archiveBytes_ = this.archiveBytes_;
            if ((from_bitField0_ & 32) == 32) {
               to_bitField0_ |= 32;
            }

            result.sendRateAvg_ = this.sendRateAvg_;
            if ((from_bitField0_ & 64) == 64) {
               to_bitField0_ |= 64;
            }

            result.completedRateAvg_ = this.completedRateAvg_;
            if ((from_bitField0_ & 128) == 128) {
               to_bitField0_ |= 128;
            }

            result.lastBackupActivity_ = this.lastBackupActivity_;
            if ((from_bitField0_ & 256) == 256) {
               to_bitField0_ |= 256;
            }

            result.lastBackupCompleted_ = this.lastBackupCompleted_;
            if ((from_bitField0_ & 512) == 512) {
               to_bitField0_ |= 512;
            }

            result.scanning_ = this.scanning_;
            if (this.backupSetStatsBuilder_ == null) {
               if ((this.bitField0_ & 1024) == 1024) {
                  this.backupSetStats_ = Collections.unmodifiableList(this.backupSetStats_);
                  this.bitField0_ &= -1025;
               }

               result.backupSetStats_ = this.backupSetStats_;
            } else {
               result.backupSetStats_ = this.backupSetStatsBuilder_.build();
            }

            result.bitField0_ = to_bitField0_;
            this.onBuilt();
            return result;
         }

         public BackupStructure.BackupUsageStats.Builder mergeFrom(Message other) {
            if (other instanceof BackupStructure.BackupUsageStats) {
               return this.mergeFrom((BackupStructure.BackupUsageStats)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public BackupStructure.BackupUsageStats.Builder mergeFrom(BackupStructure.BackupUsageStats other) {
            if (other == BackupStructure.BackupUsageStats.getDefaultInstance()) {
               return this;
            } else {
               if (other.hasNumFilesScanned()) {
                  this.setNumFilesScanned(other.getNumFilesScanned());
               }

               if (other.hasNumBytesScanned()) {
                  this.setNumBytesScanned(other.getNumBytesScanned());
               }

               if (other.hasNumRemainingFiles()) {
                  this.setNumRemainingFiles(other.getNumRemainingFiles());
               }

               if (other.hasNumRemainingSourceBytes()) {
                  this.setNumRemainingSourceBytes(other.getNumRemainingSourceBytes());
               }

               if (other.hasArchiveBytes()) {
                  this.setArchiveBytes(other.getArchiveBytes());
               }

               if (other.hasSendRateAvg()) {
                  this.setSendRateAvg(other.getSendRateAvg());
               }

               if (other.hasCompletedRateAvg()) {
                  this.setCompletedRateAvg(other.getCompletedRateAvg());
               }

               if (other.hasLastBackupActivity()) {
                  this.setLastBackupActivity(other.getLastBackupActivity());
               }

               if (other.hasLastBackupCompleted()) {
                  this.setLastBackupCompleted(other.getLastBackupCompleted());
               }

               if (other.hasScanning()) {
                  this.setScanning(other.getScanning());
               }

               if (this.backupSetStatsBuilder_ == null) {
                  if (!other.backupSetStats_.isEmpty()) {
                     if (this.backupSetStats_.isEmpty()) {
                        this.backupSetStats_ = other.backupSetStats_;
                        this.bitField0_ &= -1025;
                     } else {
                        this.ensureBackupSetStatsIsMutable();
                        this.backupSetStats_.addAll(other.backupSetStats_);
                     }

                     this.onChanged();
                  }
               } else if (!other.backupSetStats_.isEmpty()) {
                  if (this.backupSetStatsBuilder_.isEmpty()) {
                     this.backupSetStatsBuilder_.dispose();
                     this.backupSetStatsBuilder_ = null;
                     this.backupSetStats_ = other.backupSetStats_;
                     this.bitField0_ &= -1025;
                     this.backupSetStatsBuilder_ = BackupStructure.BackupUsageStats.alwaysUseFieldBuilders ? this.getBackupSetStatsFieldBuilder() : null;
                  } else {
                     this.backupSetStatsBuilder_.addAllMessages(other.backupSetStats_);
                  }
               }

               this.mergeUnknownFields(other.getUnknownFields());
               return this;
            }
         }

         public final boolean isInitialized() {
            return true;
         }

         public BackupStructure.BackupUsageStats.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            BackupStructure.BackupUsageStats parsedMessage = null;

            try {
               parsedMessage = (BackupStructure.BackupUsageStats)BackupStructure.BackupUsageStats.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
               parsedMessage = (BackupStructure.BackupUsageStats)e.getUnfinishedMessage();
               throw e;
            } finally {
               if (parsedMessage != null) {
                  this.mergeFrom(parsedMessage);
               }

            }

            return this;
         }

         public boolean hasNumFilesScanned() {
            return (this.bitField0_ & 1) == 1;
         }

         public int getNumFilesScanned() {
            return this.numFilesScanned_;
         }

         public BackupStructure.BackupUsageStats.Builder setNumFilesScanned(int value) {
            this.bitField0_ |= 1;
            this.numFilesScanned_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearNumFilesScanned() {
            this.bitField0_ &= -2;
            this.numFilesScanned_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasNumBytesScanned() {
            return (this.bitField0_ & 2) == 2;
         }

         public long getNumBytesScanned() {
            return this.numBytesScanned_;
         }

         public BackupStructure.BackupUsageStats.Builder setNumBytesScanned(long value) {
            this.bitField0_ |= 2;
            this.numBytesScanned_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearNumBytesScanned() {
            this.bitField0_ &= -3;
            this.numBytesScanned_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasNumRemainingFiles() {
            return (this.bitField0_ & 4) == 4;
         }

         public int getNumRemainingFiles() {
            return this.numRemainingFiles_;
         }

         public BackupStructure.BackupUsageStats.Builder setNumRemainingFiles(int value) {
            this.bitField0_ |= 4;
            this.numRemainingFiles_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearNumRemainingFiles() {
            this.bitField0_ &= -5;
            this.numRemainingFiles_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasNumRemainingSourceBytes() {
            return (this.bitField0_ & 8) == 8;
         }

         public long getNumRemainingSourceBytes() {
            return this.numRemainingSourceBytes_;
         }

         public BackupStructure.BackupUsageStats.Builder setNumRemainingSourceBytes(long value) {
            this.bitField0_ |= 8;
            this.numRemainingSourceBytes_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearNumRemainingSourceBytes() {
            this.bitField0_ &= -9;
            this.numRemainingSourceBytes_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasArchiveBytes() {
            return (this.bitField0_ & 16) == 16;
         }

         public long getArchiveBytes() {
            return this.archiveBytes_;
         }

         public BackupStructure.BackupUsageStats.Builder setArchiveBytes(long value) {
            this.bitField0_ |= 16;
            this.archiveBytes_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearArchiveBytes() {
            this.bitField0_ &= -17;
            this.archiveBytes_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasSendRateAvg() {
            return (this.bitField0_ & 32) == 32;
         }

         public double getSendRateAvg() {
            return this.sendRateAvg_;
         }

         public BackupStructure.BackupUsageStats.Builder setSendRateAvg(double value) {
            this.bitField0_ |= 32;
            this.sendRateAvg_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearSendRateAvg() {
            this.bitField0_ &= -33;
            this.sendRateAvg_ = 0.0D;
            this.onChanged();
            return this;
         }

         public boolean hasCompletedRateAvg() {
            return (this.bitField0_ & 64) == 64;
         }

         public double getCompletedRateAvg() {
            return this.completedRateAvg_;
         }

         public BackupStructure.BackupUsageStats.Builder setCompletedRateAvg(double value) {
            this.bitField0_ |= 64;
            this.completedRateAvg_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearCompletedRateAvg() {
            this.bitField0_ &= -65;
            this.completedRateAvg_ = 0.0D;
            this.onChanged();
            return this;
         }

         public boolean hasLastBackupActivity() {
            return (this.bitField0_ & 128) == 128;
         }

         public long getLastBackupActivity() {
            return this.lastBackupActivity_;
         }

         public BackupStructure.BackupUsageStats.Builder setLastBackupActivity(long value) {
            this.bitField0_ |= 128;
            this.lastBackupActivity_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearLastBackupActivity() {
            this.bitField0_ &= -129;
            this.lastBackupActivity_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasLastBackupCompleted() {
            return (this.bitField0_ & 256) == 256;
         }

         public long getLastBackupCompleted() {
            return this.lastBackupCompleted_;
         }

         public BackupStructure.BackupUsageStats.Builder setLastBackupCompleted(long value) {
            this.bitField0_ |= 256;
            this.lastBackupCompleted_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearLastBackupCompleted() {
            this.bitField0_ &= -257;
            this.lastBackupCompleted_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasScanning() {
            return (this.bitField0_ & 512) == 512;
         }

         public boolean getScanning() {
            return this.scanning_;
         }

         public BackupStructure.BackupUsageStats.Builder setScanning(boolean value) {
            this.bitField0_ |= 512;
            this.scanning_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearScanning() {
            this.bitField0_ &= -513;
            this.scanning_ = false;
            this.onChanged();
            return this;
         }

         private void ensureBackupSetStatsIsMutable() {
            if ((this.bitField0_ & 1024) != 1024) {
               this.backupSetStats_ = new ArrayList<>(this.backupSetStats_);
               this.bitField0_ |= 1024;
            }

         }

         public List<BackupStructure.BackupSetStats> getBackupSetStatsList() {
            if (this.backupSetStatsBuilder_ == null) {
               return Collections.unmodifiableList(this.backupSetStats_);
            } else {
               return this.backupSetStatsBuilder_.getMessageList();
            }
         }

         public int getBackupSetStatsCount() {
            if (this.backupSetStatsBuilder_ == null) {
               return this.backupSetStats_.size();
            } else {
               return this.backupSetStatsBuilder_.getCount();
            }
         }

         public BackupStructure.BackupSetStats getBackupSetStats(int index) {
            if (this.backupSetStatsBuilder_ == null) {
               return (BackupStructure.BackupSetStats)this.backupSetStats_.get(index);
            } else {
               return (BackupStructure.BackupSetStats)this.backupSetStatsBuilder_.getMessage(index);
            }
         }

         public BackupStructure.BackupUsageStats.Builder setBackupSetStats(int index, BackupStructure.BackupSetStats value) {
            if (this.backupSetStatsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.set(index, value);
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.setMessage(index, value);
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder setBackupSetStats(int index, BackupStructure.BackupSetStats.Builder builderForValue) {
            if (this.backupSetStatsBuilder_ == null) {
               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.set(index, builderForValue.build());
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.setMessage(index, builderForValue.build());
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder addBackupSetStats(BackupStructure.BackupSetStats value) {
            if (this.backupSetStatsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.add(value);
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.addMessage(value);
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder addBackupSetStats(int index, BackupStructure.BackupSetStats value) {
            if (this.backupSetStatsBuilder_ == null) {
               if (value == null) {
                  throw new NullPointerException();
               }

               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.add(index, value);
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.addMessage(index, value);
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder addBackupSetStats(BackupStructure.BackupSetStats.Builder builderForValue) {
            if (this.backupSetStatsBuilder_ == null) {
               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.add(builderForValue.build());
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.addMessage(builderForValue.build());
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder addBackupSetStats(int index, BackupStructure.BackupSetStats.Builder builderForValue) {
            if (this.backupSetStatsBuilder_ == null) {
               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.add(index, builderForValue.build());
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.addMessage(index, builderForValue.build());
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder addAllBackupSetStats(Iterable<? extends BackupStructure.BackupSetStats> values) {
            if (this.backupSetStatsBuilder_ == null) {
               this.ensureBackupSetStatsIsMutable();
               AbstractMessageLite.Builder.addAll(values, this.backupSetStats_);
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.addAllMessages(values);
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder clearBackupSetStats() {
            if (this.backupSetStatsBuilder_ == null) {
               this.backupSetStats_ = Collections.emptyList();
               this.bitField0_ &= -1025;
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.clear();
            }

            return this;
         }

         public BackupStructure.BackupUsageStats.Builder removeBackupSetStats(int index) {
            if (this.backupSetStatsBuilder_ == null) {
               this.ensureBackupSetStatsIsMutable();
               this.backupSetStats_.remove(index);
               this.onChanged();
            } else {
               this.backupSetStatsBuilder_.remove(index);
            }

            return this;
         }

         public BackupStructure.BackupSetStats.Builder getBackupSetStatsBuilder(int index) {
            return (BackupStructure.BackupSetStats.Builder)this.getBackupSetStatsFieldBuilder().getBuilder(index);
         }

         public BackupStructure.BackupSetStatsOrBuilder getBackupSetStatsOrBuilder(int index) {
            if (this.backupSetStatsBuilder_ == null) {
               return (BackupStructure.BackupSetStatsOrBuilder)this.backupSetStats_.get(index);
            } else {
               return (BackupStructure.BackupSetStatsOrBuilder)this.backupSetStatsBuilder_.getMessageOrBuilder(index);
            }
         }

         public List<? extends BackupStructure.BackupSetStatsOrBuilder> getBackupSetStatsOrBuilderList() {
            if (this.backupSetStatsBuilder_ != null) {
               return this.backupSetStatsBuilder_.getMessageOrBuilderList();
            } else {
               return Collections.unmodifiableList(this.backupSetStats_);
            }
         }

         public BackupStructure.BackupSetStats.Builder addBackupSetStatsBuilder() {
            return (BackupStructure.BackupSetStats.Builder)this.getBackupSetStatsFieldBuilder().addBuilder(BackupStructure.BackupSetStats.getDefaultInstance());
         }

         public BackupStructure.BackupSetStats.Builder addBackupSetStatsBuilder(int index) {
            return (BackupStructure.BackupSetStats.Builder)this.getBackupSetStatsFieldBuilder().addBuilder(index, BackupStructure.BackupSetStats.getDefaultInstance());
         }

         public List<BackupStructure.BackupSetStats.Builder> getBackupSetStatsBuilderList() {
            return this.getBackupSetStatsFieldBuilder().getBuilderList();
         }

         private RepeatedFieldBuilder<BackupStructure.BackupSetStats, BackupStructure.BackupSetStats.Builder, BackupStructure.BackupSetStatsOrBuilder> getBackupSetStatsFieldBuilder() {
            if (this.backupSetStatsBuilder_ == null) {
               this.backupSetStatsBuilder_ = new RepeatedFieldBuilder(this.backupSetStats_, (this.bitField0_ & 1024) == 1024, this.getParentForChildren(), this.isClean());
               this.backupSetStats_ = null;
            }

            return this.backupSetStatsBuilder_;
         }
      }
   }

   public interface BackupSetStatsOrBuilder extends MessageOrBuilder {
      boolean hasBackupSetId();

      long getBackupSetId();

      boolean hasNextBackupTimestamp();

      long getNextBackupTimestamp();

      boolean hasLastBackupTimestamp();

      long getLastBackupTimestamp();

      boolean hasLastCompletedBackupTimestamp();

      long getLastCompletedBackupTimestamp();

      boolean hasIsScanning();

      boolean getIsScanning();

      boolean hasNumFilesScanned();

      int getNumFilesScanned();

      boolean hasNumBytesScanned();

      long getNumBytesScanned();

      boolean hasNumRemainingFiles();

      int getNumRemainingFiles();

      boolean hasNumRemainingSourceBytes();

      long getNumRemainingSourceBytes();

      boolean hasNumRetries();

      int getNumRetries();

      boolean hasIsFileCheck();

      boolean getIsFileCheck();

      boolean hasNumScheduledFiles();

      int getNumScheduledFiles();

      boolean hasNumScheduledBytes();

      long getNumScheduledBytes();

      boolean hasNextScheduledTime();

      long getNextScheduledTime();

      boolean hasTargetGuid();

      long getTargetGuid();
   }

   public static final class BackupSetStats extends GeneratedMessage implements BackupStructure.BackupSetStatsOrBuilder {
      private int bitField0_;
      public static final int BACKUP_SET_ID_FIELD_NUMBER = 1;
      private long backupSetId_;
      public static final int NEXT_BACKUP_TIMESTAMP_FIELD_NUMBER = 2;
      private long nextBackupTimestamp_;
      public static final int LAST_BACKUP_TIMESTAMP_FIELD_NUMBER = 3;
      private long lastBackupTimestamp_;
      public static final int LAST_COMPLETED_BACKUP_TIMESTAMP_FIELD_NUMBER = 4;
      private long lastCompletedBackupTimestamp_;
      public static final int IS_SCANNING_FIELD_NUMBER = 5;
      private boolean isScanning_;
      public static final int NUM_FILES_SCANNED_FIELD_NUMBER = 6;
      private int numFilesScanned_;
      public static final int NUM_BYTES_SCANNED_FIELD_NUMBER = 7;
      private long numBytesScanned_;
      public static final int NUM_REMAINING_FILES_FIELD_NUMBER = 8;
      private int numRemainingFiles_;
      public static final int NUM_REMAINING_SOURCE_BYTES_FIELD_NUMBER = 9;
      private long numRemainingSourceBytes_;
      public static final int NUM_RETRIES_FIELD_NUMBER = 10;
      private int numRetries_;
      public static final int IS_FILE_CHECK_FIELD_NUMBER = 11;
      private boolean isFileCheck_;
      public static final int NUM_SCHEDULED_FILES_FIELD_NUMBER = 12;
      private int numScheduledFiles_;
      public static final int NUM_SCHEDULED_BYTES_FIELD_NUMBER = 13;
      private long numScheduledBytes_;
      public static final int NEXT_SCHEDULED_TIME_FIELD_NUMBER = 14;
      private long nextScheduledTime_;
      public static final int TARGET_GUID_FIELD_NUMBER = 15;
      private long targetGuid_;
      private final UnknownFieldSet unknownFields;
      public static Parser<BackupStructure.BackupSetStats> PARSER = new AbstractParser<BackupStructure.BackupSetStats>() {
         public BackupStructure.BackupSetStats parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new BackupStructure.BackupSetStats(input, extensionRegistry);
         }
      };
      private static final BackupStructure.BackupSetStats defaultInstance;
      private static final long serialVersionUID = 0L;

      private BackupSetStats(GeneratedMessage.Builder<?> builder) {
         super(builder);
         this.unknownFields = builder.getUnknownFields();
      }

      private BackupSetStats(boolean noInit) {
         this.unknownFields = UnknownFieldSet.getDefaultInstance();
      }

      public static BackupStructure.BackupSetStats getDefaultInstance() {
         return defaultInstance;
      }

      public BackupStructure.BackupSetStats getDefaultInstanceForType() {
         return defaultInstance;
      }

      public final UnknownFieldSet getUnknownFields() {
         return this.unknownFields;
      }

      private BackupSetStats(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         this.initFields();
         UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

         try {
            boolean done = false;

            while(!done) {
               int tag = input.readTag();
               switch(tag) {
               case 0:
                  done = true;
                  break;
               case 8:
                  this.bitField0_ |= 1;
                  this.backupSetId_ = input.readInt64();
                  break;
               case 16:
                  this.bitField0_ |= 2;
                  this.nextBackupTimestamp_ = input.readInt64();
                  break;
               case 24:
                  this.bitField0_ |= 4;
                  this.lastBackupTimestamp_ = input.readInt64();
                  break;
               case 32:
                  this.bitField0_ |= 8;
                  this.lastCompletedBackupTimestamp_ = input.readInt64();
                  break;
               case 40:
                  this.bitField0_ |= 16;
                  this.isScanning_ = input.readBool();
                  break;
               case 48:
                  this.bitField0_ |= 32;
                  this.numFilesScanned_ = input.readInt32();
                  break;
               case 56:
                  this.bitField0_ |= 64;
                  this.numBytesScanned_ = input.readInt64();
                  break;
               case 64:
                  this.bitField0_ |= 128;
                  this.numRemainingFiles_ = input.readInt32();
                  break;
               case 72:
                  this.bitField0_ |= 256;
                  this.numRemainingSourceBytes_ = input.readInt64();
                  break;
               case 80:
                  this.bitField0_ |= 512;
                  this.numRetries_ = input.readInt32();
                  break;
               case 88:
                  this.bitField0_ |= 1024;
                  this.isFileCheck_ = input.readBool();
                  break;
               case 96:
                  this.bitField0_ |= 2048;
                  this.numScheduledFiles_ = input.readInt32();
                  break;
               case 104:
                  this.bitField0_ |= 4096;
                  this.numScheduledBytes_ = input.readInt64();
                  break;
               case 112:
                  this.bitField0_ |= 8192;
                  this.nextScheduledTime_ = input.readInt64();
                  break;
               case 120:
                  this.bitField0_ |= 16384;
                  this.targetGuid_ = input.readInt64();
                  break;
               default:
                  if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                     done = true;
                  }
               }
            }
         } catch (InvalidProtocolBufferException e) {
            throw e.setUnfinishedMessage(this);
         } catch (IOException e) {
            throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
         } finally {
            this.unknownFields = unknownFields.build();
            this.makeExtensionsImmutable();
         }

      }

      public static final Descriptors.Descriptor getDescriptor() {
         return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor;
      }

      protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
         return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupSetStats_fieldAccessorTable.ensureFieldAccessorsInitialized(BackupStructure.BackupSetStats.class, BackupStructure.BackupSetStats.Builder.class);
      }

      public Parser<BackupStructure.BackupSetStats> getParserForType() {
         return PARSER;
      }

      public boolean hasBackupSetId() {
         return (this.bitField0_ & 1) == 1;
      }

      public long getBackupSetId() {
         return this.backupSetId_;
      }

      public boolean hasNextBackupTimestamp() {
         return (this.bitField0_ & 2) == 2;
      }

      public long getNextBackupTimestamp() {
         return this.nextBackupTimestamp_;
      }

      public boolean hasLastBackupTimestamp() {
         return (this.bitField0_ & 4) == 4;
      }

      public long getLastBackupTimestamp() {
         return this.lastBackupTimestamp_;
      }

      public boolean hasLastCompletedBackupTimestamp() {
         return (this.bitField0_ & 8) == 8;
      }

      public long getLastCompletedBackupTimestamp() {
         return this.lastCompletedBackupTimestamp_;
      }

      public boolean hasIsScanning() {
         return (this.bitField0_ & 16) == 16;
      }

      public boolean getIsScanning() {
         return this.isScanning_;
      }

      public boolean hasNumFilesScanned() {
         return (this.bitField0_ & 32) == 32;
      }

      public int getNumFilesScanned() {
         return this.numFilesScanned_;
      }

      public boolean hasNumBytesScanned() {
         return (this.bitField0_ & 64) == 64;
      }

      public long getNumBytesScanned() {
         return this.numBytesScanned_;
      }

      public boolean hasNumRemainingFiles() {
         return (this.bitField0_ & 128) == 128;
      }

      public int getNumRemainingFiles() {
         return this.numRemainingFiles_;
      }

      public boolean hasNumRemainingSourceBytes() {
         return (this.bitField0_ & 256) == 256;
      }

      public long getNumRemainingSourceBytes() {
         return this.numRemainingSourceBytes_;
      }

      public boolean hasNumRetries() {
         return (this.bitField0_ & 512) == 512;
      }

      public int getNumRetries() {
         return this.numRetries_;
      }

      public boolean hasIsFileCheck() {
         return (this.bitField0_ & 1024) == 1024;
      }

      public boolean getIsFileCheck() {
         return this.isFileCheck_;
      }

      public boolean hasNumScheduledFiles() {
         return (this.bitField0_ & 2048) == 2048;
      }

      public int getNumScheduledFiles() {
         return this.numScheduledFiles_;
      }

      public boolean hasNumScheduledBytes() {
         return (this.bitField0_ & 4096) == 4096;
      }

      public long getNumScheduledBytes() {
         return this.numScheduledBytes_;
      }

      public boolean hasNextScheduledTime() {
         return (this.bitField0_ & 8192) == 8192;
      }

      public long getNextScheduledTime() {
         return this.nextScheduledTime_;
      }

      public boolean hasTargetGuid() {
         return (this.bitField0_ & 16384) == 16384;
      }

      public long getTargetGuid() {
         return this.targetGuid_;
      }

      private void initFields() {
         this.backupSetId_ = 0L;
         this.nextBackupTimestamp_ = 0L;
         this.lastBackupTimestamp_ = 0L;
         this.lastCompletedBackupTimestamp_ = 0L;
         this.isScanning_ = false;
         this.numFilesScanned_ = 0;
         this.numBytesScanned_ = 0L;
         this.numRemainingFiles_ = 0;
         this.numRemainingSourceBytes_ = 0L;
         this.numRetries_ = 0;
         this.isFileCheck_ = false;
         this.numScheduledFiles_ = 0;
         this.numScheduledBytes_ = 0L;
         this.nextScheduledTime_ = 0L;
         this.targetGuid_ = 0L;
      }

      private byte memoizedIsInitialized = -1;

      public final boolean isInitialized() {
         byte isInitialized = this.memoizedIsInitialized;
         if (isInitialized != -1) {
            return isInitialized == 1;
         } else {
            this.memoizedIsInitialized = 1;
            return true;
         }
      }

      public void writeTo(CodedOutputStream output) throws IOException {
         this.getSerializedSize();
         if ((this.bitField0_ & 1) == 1) {
            output.writeInt64(1, this.backupSetId_);
         }

         if ((this.bitField0_ & 2) == 2) {
            output.writeInt64(2, this.nextBackupTimestamp_);
         }

         if ((this.bitField0_ & 4) == 4) {
            output.writeInt64(3, this.lastBackupTimestamp_);
         }

         if ((this.bitField0_ & 8) == 8) {
            output.writeInt64(4, this.lastCompletedBackupTimestamp_);
         }

         if ((this.bitField0_ & 16) == 16) {
            output.writeBool(5, this.isScanning_);
         }

         if ((this.bitField0_ & 32) == 32) {
            output.writeInt32(6, this.numFilesScanned_);
         }

         if ((this.bitField0_ & 64) == 64) {
            output.writeInt64(7, this.numBytesScanned_);
         }

         if ((this.bitField0_ & 128) == 128) {
            output.writeInt32(8, this.numRemainingFiles_);
         }

         if ((this.bitField0_ & 256) == 256) {
            output.writeInt64(9, this.numRemainingSourceBytes_);
         }

         if ((this.bitField0_ & 512) == 512) {
            output.writeInt32(10, this.numRetries_);
         }

         if ((this.bitField0_ & 1024) == 1024) {
            output.writeBool(11, this.isFileCheck_);
         }

         if ((this.bitField0_ & 2048) == 2048) {
            output.writeInt32(12, this.numScheduledFiles_);
         }

         if ((this.bitField0_ & 4096) == 4096) {
            output.writeInt64(13, this.numScheduledBytes_);
         }

         if ((this.bitField0_ & 8192) == 8192) {
            output.writeInt64(14, this.nextScheduledTime_);
         }

         if ((this.bitField0_ & 16384) == 16384) {
            output.writeInt64(15, this.targetGuid_);
         }

         this.getUnknownFields().writeTo(output);
      }

      private int memoizedSerializedSize = -1;

      public int getSerializedSize() {
         int size = this.memoizedSerializedSize;
         if (size != -1) {
            return size;
         } else {
            size = 0;
            if ((this.bitField0_ & 1) == 1) {
               size += CodedOutputStream.computeInt64Size(1, this.backupSetId_);
            }

            if ((this.bitField0_ & 2) == 2) {
               size += CodedOutputStream.computeInt64Size(2, this.nextBackupTimestamp_);
            }

            if ((this.bitField0_ & 4) == 4) {
               size += CodedOutputStream.computeInt64Size(3, this.lastBackupTimestamp_);
            }

            if ((this.bitField0_ & 8) == 8) {
               size += CodedOutputStream.computeInt64Size(4, this.lastCompletedBackupTimestamp_);
            }

            if ((this.bitField0_ & 16) == 16) {
               size += CodedOutputStream.computeBoolSize(5, this.isScanning_);
            }

            if ((this.bitField0_ & 32) == 32) {
               size += CodedOutputStream.computeInt32Size(6, this.numFilesScanned_);
            }

            if ((this.bitField0_ & 64) == 64) {
               size += CodedOutputStream.computeInt64Size(7, this.numBytesScanned_);
            }

            if ((this.bitField0_ & 128) == 128) {
               size += CodedOutputStream.computeInt32Size(8, this.numRemainingFiles_);
            }

            if ((this.bitField0_ & 256) == 256) {
               size += CodedOutputStream.computeInt64Size(9, this.numRemainingSourceBytes_);
            }

            if ((this.bitField0_ & 512) == 512) {
               size += CodedOutputStream.computeInt32Size(10, this.numRetries_);
            }

            if ((this.bitField0_ & 1024) == 1024) {
               size += CodedOutputStream.computeBoolSize(11, this.isFileCheck_);
            }

            if ((this.bitField0_ & 2048) == 2048) {
               size += CodedOutputStream.computeInt32Size(12, this.numScheduledFiles_);
            }

            if ((this.bitField0_ & 4096) == 4096) {
               size += CodedOutputStream.computeInt64Size(13, this.numScheduledBytes_);
            }

            if ((this.bitField0_ & 8192) == 8192) {
               size += CodedOutputStream.computeInt64Size(14, this.nextScheduledTime_);
            }

            if ((this.bitField0_ & 16384) == 16384) {
               size += CodedOutputStream.computeInt64Size(15, this.targetGuid_);
            }

            size += this.getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size;
            return size;
         }
      }

      protected Object writeReplace() throws ObjectStreamException {
         return super.writeReplace();
      }

      public static BackupStructure.BackupSetStats parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(data);
      }

      public static BackupStructure.BackupSetStats parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BackupStructure.BackupSetStats parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(data);
      }

      public static BackupStructure.BackupSetStats parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(data, extensionRegistry);
      }

      public static BackupStructure.BackupSetStats parseFrom(InputStream input) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(input);
      }

      public static BackupStructure.BackupSetStats parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupSetStats parseDelimitedFrom(InputStream input) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseDelimitedFrom(input);
      }

      public static BackupStructure.BackupSetStats parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseDelimitedFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupSetStats parseFrom(CodedInputStream input) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(input);
      }

      public static BackupStructure.BackupSetStats parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (BackupStructure.BackupSetStats)PARSER.parseFrom(input, extensionRegistry);
      }

      public static BackupStructure.BackupSetStats.Builder newBuilder() {
         return BackupStructure.BackupSetStats.Builder.create();
      }

      public BackupStructure.BackupSetStats.Builder newBuilderForType() {
         return newBuilder();
      }

      public static BackupStructure.BackupSetStats.Builder newBuilder(BackupStructure.BackupSetStats prototype) {
         return newBuilder().mergeFrom(prototype);
      }

      public BackupStructure.BackupSetStats.Builder toBuilder() {
         return newBuilder(this);
      }

      protected BackupStructure.BackupSetStats.Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
         BackupStructure.BackupSetStats.Builder builder = new BackupStructure.BackupSetStats.Builder(parent);
         return builder;
      }

      static {
         defaultInstance = new BackupStructure.BackupSetStats(true);
         defaultInstance.initFields();
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessage.Builder<BackupStructure.BackupSetStats.Builder> implements BackupStructure.BackupSetStatsOrBuilder {
         private int bitField0_;
         private long backupSetId_;
         private long nextBackupTimestamp_;
         private long lastBackupTimestamp_;
         private long lastCompletedBackupTimestamp_;
         private boolean isScanning_;
         private int numFilesScanned_;
         private long numBytesScanned_;
         private int numRemainingFiles_;
         private long numRemainingSourceBytes_;
         private int numRetries_;
         private boolean isFileCheck_;
         private int numScheduledFiles_;
         private long numScheduledBytes_;
         private long nextScheduledTime_;
         private long targetGuid_;

         public static final Descriptors.Descriptor getDescriptor() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor;
         }

         protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupSetStats_fieldAccessorTable.ensureFieldAccessorsInitialized(BackupStructure.BackupSetStats.class, BackupStructure.BackupSetStats.Builder.class);
         }

         private Builder() {
            this.maybeForceBuilderInitialization();
         }

         private Builder(GeneratedMessage.BuilderParent parent) {
            super(parent);
            this.maybeForceBuilderInitialization();
         }

         private void maybeForceBuilderInitialization() {
            if (BackupStructure.BackupSetStats.alwaysUseFieldBuilders) {
            }

         }

         private static BackupStructure.BackupSetStats.Builder create() {
            return new BackupStructure.BackupSetStats.Builder();
         }

         public BackupStructure.BackupSetStats.Builder clear() {
            super.clear();
            this.backupSetId_ = 0L;
            this.bitField0_ &= -2;
            this.nextBackupTimestamp_ = 0L;
            this.bitField0_ &= -3;
            this.lastBackupTimestamp_ = 0L;
            this.bitField0_ &= -5;
            this.lastCompletedBackupTimestamp_ = 0L;
            this.bitField0_ &= -9;
            this.isScanning_ = false;
            this.bitField0_ &= -17;
            this.numFilesScanned_ = 0;
            this.bitField0_ &= -33;
            this.numBytesScanned_ = 0L;
            this.bitField0_ &= -65;
            this.numRemainingFiles_ = 0;
            this.bitField0_ &= -129;
            this.numRemainingSourceBytes_ = 0L;
            this.bitField0_ &= -257;
            this.numRetries_ = 0;
            this.bitField0_ &= -513;
            this.isFileCheck_ = false;
            this.bitField0_ &= -1025;
            this.numScheduledFiles_ = 0;
            this.bitField0_ &= -2049;
            this.numScheduledBytes_ = 0L;
            this.bitField0_ &= -4097;
            this.nextScheduledTime_ = 0L;
            this.bitField0_ &= -8193;
            this.targetGuid_ = 0L;
            this.bitField0_ &= -16385;
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clone() {
            return create().mergeFrom(this.buildPartial());
         }

         public Descriptors.Descriptor getDescriptorForType() {
            return BackupStructure.internal_static_com_renrilin_protos_shared_v3_BackupSetStats_descriptor;
         }

         public BackupStructure.BackupSetStats getDefaultInstanceForType() {
            return BackupStructure.BackupSetStats.getDefaultInstance();
         }

         public BackupStructure.BackupSetStats build() {
            BackupStructure.BackupSetStats result = this.buildPartial();
            if (!result.isInitialized()) {
               throw newUninitializedMessageException(result);
            } else {
               return result;
            }
         }

         public BackupStructure.BackupSetStats buildPartial() {
            BackupStructure.BackupSetStats result = new BackupStructure.BackupSetStats(this);
            int from_bitField0_ = this.bitField0_;
            int to_bitField0_ = 0;
            if ((from_bitField0_ & 1) == 1) {
               to_bitField0_ |= 1;
            }

            result.backupSetId_ = this.backupSetId_;
            if ((from_bitField0_ & 2) == 2) {
               to_bitField0_ |= 2;
            }

            result.nextBackupTimestamp_ = this.nextBackupTimestamp_;
            if ((from_bitField0_ & 4) == 4) {
               to_bitField0_ |= 4;
            }

            result.lastBackupTimestamp_ = this.lastBackupTimestamp_;
            if ((from_bitField0_ & 8) == 8) {
               to_bitField0_ |= 8;
            }

            result.lastCompletedBackupTimestamp_ = this.lastCompletedBackupTimestamp_;
            if ((from_bitField0_ & 16) == 16) {
               to_bitField0_ |= 16;
            }

            result.isScanning_ = this.isScanning_;
            if ((from_bitField0_ & 32) == 32) {
               to_bitField0_ |= 32;
            }

            result.numFilesScanned_ = this.numFilesScanned_;
            if ((from_bitField0_ & 64) == 64) {
               to_bitField0_ |= 64;
            }

            result.numBytesScanned_ = this.numBytesScanned_;
            if ((from_bitField0_ & 128) == 128) {
               to_bitField0_ |= 128;
            }

            result.numRemainingFiles_ = this.numRemainingFiles_;
            if ((from_bitField0_ & 256) == 256) {
               to_bitField0_ |= 256;
            }

            result.numRemainingSourceBytes_ = this.numRemainingSourceBytes_;
            if ((from_bitField0_ & 512) == 512) {
               to_bitField0_ |= 512;
            }

            result.numRetries_ = this.numRetries_;
            if ((from_bitField0_ & 1024) == 1024) {
               to_bitField0_ |= 1024;
            }

            result.isFileCheck_ = this.isFileCheck_;
            if ((from_bitField0_ & 2048) == 2048) {
               to_bitField0_ |= 2048;
            }

            result.numScheduledFiles_ = this.numScheduledFiles_;
            if ((from_bitField0_ & 4096) == 4096) {
               to_bitField0_ |= 4096;
            }

            result.numScheduledBytes_ = this.numScheduledBytes_;
            if ((from_bitField0_ & 8192) == 8192) {
               to_bitField0_ |= 8192;
            }

            result.nextScheduledTime_ = this.nextScheduledTime_;
            if ((from_bitField0_ & 16384) == 16384) {
               to_bitField0_ |= 16384;
            }

            result.targetGuid_ = this.targetGuid_;
            result.bitField0_ = to_bitField0_;
            this.onBuilt();
            return result;
         }

         public BackupStructure.BackupSetStats.Builder mergeFrom(Message other) {
            if (other instanceof BackupStructure.BackupSetStats) {
               return this.mergeFrom((BackupStructure.BackupSetStats)other);
            } else {
               super.mergeFrom(other);
               return this;
            }
         }

         public BackupStructure.BackupSetStats.Builder mergeFrom(BackupStructure.BackupSetStats other) {
            if (other == BackupStructure.BackupSetStats.getDefaultInstance()) {
               return this;
            } else {
               if (other.hasBackupSetId()) {
                  this.setBackupSetId(other.getBackupSetId());
               }

               if (other.hasNextBackupTimestamp()) {
                  this.setNextBackupTimestamp(other.getNextBackupTimestamp());
               }

               if (other.hasLastBackupTimestamp()) {
                  this.setLastBackupTimestamp(other.getLastBackupTimestamp());
               }

               if (other.hasLastCompletedBackupTimestamp()) {
                  this.setLastCompletedBackupTimestamp(other.getLastCompletedBackupTimestamp());
               }

               if (other.hasIsScanning()) {
                  this.setIsScanning(other.getIsScanning());
               }

               if (other.hasNumFilesScanned()) {
                  this.setNumFilesScanned(other.getNumFilesScanned());
               }

               if (other.hasNumBytesScanned()) {
                  this.setNumBytesScanned(other.getNumBytesScanned());
               }

               if (other.hasNumRemainingFiles()) {
                  this.setNumRemainingFiles(other.getNumRemainingFiles());
               }

               if (other.hasNumRemainingSourceBytes()) {
                  this.setNumRemainingSourceBytes(other.getNumRemainingSourceBytes());
               }

               if (other.hasNumRetries()) {
                  this.setNumRetries(other.getNumRetries());
               }

               if (other.hasIsFileCheck()) {
                  this.setIsFileCheck(other.getIsFileCheck());
               }

               if (other.hasNumScheduledFiles()) {
                  this.setNumScheduledFiles(other.getNumScheduledFiles());
               }

               if (other.hasNumScheduledBytes()) {
                  this.setNumScheduledBytes(other.getNumScheduledBytes());
               }

               if (other.hasNextScheduledTime()) {
                  this.setNextScheduledTime(other.getNextScheduledTime());
               }

               if (other.hasTargetGuid()) {
                  this.setTargetGuid(other.getTargetGuid());
               }

               this.mergeUnknownFields(other.getUnknownFields());
               return this;
            }
         }

         public final boolean isInitialized() {
            return true;
         }

         public BackupStructure.BackupSetStats.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            BackupStructure.BackupSetStats parsedMessage = null;

            try {
               parsedMessage = (BackupStructure.BackupSetStats)BackupStructure.BackupSetStats.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
               parsedMessage = (BackupStructure.BackupSetStats)e.getUnfinishedMessage();
               throw e;
            } finally {
               if (parsedMessage != null) {
                  this.mergeFrom(parsedMessage);
               }

            }

            return this;
         }

         public boolean hasBackupSetId() {
            return (this.bitField0_ & 1) == 1;
         }

         public long getBackupSetId() {
            return this.backupSetId_;
         }

         public BackupStructure.BackupSetStats.Builder setBackupSetId(long value) {
            this.bitField0_ |= 1;
            this.backupSetId_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearBackupSetId() {
            this.bitField0_ &= -2;
            this.backupSetId_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasNextBackupTimestamp() {
            return (this.bitField0_ & 2) == 2;
         }

         public long getNextBackupTimestamp() {
            return this.nextBackupTimestamp_;
         }

         public BackupStructure.BackupSetStats.Builder setNextBackupTimestamp(long value) {
            this.bitField0_ |= 2;
            this.nextBackupTimestamp_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNextBackupTimestamp() {
            this.bitField0_ &= -3;
            this.nextBackupTimestamp_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasLastBackupTimestamp() {
            return (this.bitField0_ & 4) == 4;
         }

         public long getLastBackupTimestamp() {
            return this.lastBackupTimestamp_;
         }

         public BackupStructure.BackupSetStats.Builder setLastBackupTimestamp(long value) {
            this.bitField0_ |= 4;
            this.lastBackupTimestamp_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearLastBackupTimestamp() {
            this.bitField0_ &= -5;
            this.lastBackupTimestamp_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasLastCompletedBackupTimestamp() {
            return (this.bitField0_ & 8) == 8;
         }

         public long getLastCompletedBackupTimestamp() {
            return this.lastCompletedBackupTimestamp_;
         }

         public BackupStructure.BackupSetStats.Builder setLastCompletedBackupTimestamp(long value) {
            this.bitField0_ |= 8;
            this.lastCompletedBackupTimestamp_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearLastCompletedBackupTimestamp() {
            this.bitField0_ &= -9;
            this.lastCompletedBackupTimestamp_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasIsScanning() {
            return (this.bitField0_ & 16) == 16;
         }

         public boolean getIsScanning() {
            return this.isScanning_;
         }

         public BackupStructure.BackupSetStats.Builder setIsScanning(boolean value) {
            this.bitField0_ |= 16;
            this.isScanning_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearIsScanning() {
            this.bitField0_ &= -17;
            this.isScanning_ = false;
            this.onChanged();
            return this;
         }

         public boolean hasNumFilesScanned() {
            return (this.bitField0_ & 32) == 32;
         }

         public int getNumFilesScanned() {
            return this.numFilesScanned_;
         }

         public BackupStructure.BackupSetStats.Builder setNumFilesScanned(int value) {
            this.bitField0_ |= 32;
            this.numFilesScanned_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumFilesScanned() {
            this.bitField0_ &= -33;
            this.numFilesScanned_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasNumBytesScanned() {
            return (this.bitField0_ & 64) == 64;
         }

         public long getNumBytesScanned() {
            return this.numBytesScanned_;
         }

         public BackupStructure.BackupSetStats.Builder setNumBytesScanned(long value) {
            this.bitField0_ |= 64;
            this.numBytesScanned_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumBytesScanned() {
            this.bitField0_ &= -65;
            this.numBytesScanned_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasNumRemainingFiles() {
            return (this.bitField0_ & 128) == 128;
         }

         public int getNumRemainingFiles() {
            return this.numRemainingFiles_;
         }

         public BackupStructure.BackupSetStats.Builder setNumRemainingFiles(int value) {
            this.bitField0_ |= 128;
            this.numRemainingFiles_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumRemainingFiles() {
            this.bitField0_ &= -129;
            this.numRemainingFiles_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasNumRemainingSourceBytes() {
            return (this.bitField0_ & 256) == 256;
         }

         public long getNumRemainingSourceBytes() {
            return this.numRemainingSourceBytes_;
         }

         public BackupStructure.BackupSetStats.Builder setNumRemainingSourceBytes(long value) {
            this.bitField0_ |= 256;
            this.numRemainingSourceBytes_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumRemainingSourceBytes() {
            this.bitField0_ &= -257;
            this.numRemainingSourceBytes_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasNumRetries() {
            return (this.bitField0_ & 512) == 512;
         }

         public int getNumRetries() {
            return this.numRetries_;
         }

         public BackupStructure.BackupSetStats.Builder setNumRetries(int value) {
            this.bitField0_ |= 512;
            this.numRetries_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumRetries() {
            this.bitField0_ &= -513;
            this.numRetries_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasIsFileCheck() {
            return (this.bitField0_ & 1024) == 1024;
         }

         public boolean getIsFileCheck() {
            return this.isFileCheck_;
         }

         public BackupStructure.BackupSetStats.Builder setIsFileCheck(boolean value) {
            this.bitField0_ |= 1024;
            this.isFileCheck_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearIsFileCheck() {
            this.bitField0_ &= -1025;
            this.isFileCheck_ = false;
            this.onChanged();
            return this;
         }

         public boolean hasNumScheduledFiles() {
            return (this.bitField0_ & 2048) == 2048;
         }

         public int getNumScheduledFiles() {
            return this.numScheduledFiles_;
         }

         public BackupStructure.BackupSetStats.Builder setNumScheduledFiles(int value) {
            this.bitField0_ |= 2048;
            this.numScheduledFiles_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumScheduledFiles() {
            this.bitField0_ &= -2049;
            this.numScheduledFiles_ = 0;
            this.onChanged();
            return this;
         }

         public boolean hasNumScheduledBytes() {
            return (this.bitField0_ & 4096) == 4096;
         }

         public long getNumScheduledBytes() {
            return this.numScheduledBytes_;
         }

         public BackupStructure.BackupSetStats.Builder setNumScheduledBytes(long value) {
            this.bitField0_ |= 4096;
            this.numScheduledBytes_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNumScheduledBytes() {
            this.bitField0_ &= -4097;
            this.numScheduledBytes_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasNextScheduledTime() {
            return (this.bitField0_ & 8192) == 8192;
         }

         public long getNextScheduledTime() {
            return this.nextScheduledTime_;
         }

         public BackupStructure.BackupSetStats.Builder setNextScheduledTime(long value) {
            this.bitField0_ |= 8192;
            this.nextScheduledTime_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearNextScheduledTime() {
            this.bitField0_ &= -8193;
            this.nextScheduledTime_ = 0L;
            this.onChanged();
            return this;
         }

         public boolean hasTargetGuid() {
            return (this.bitField0_ & 16384) == 16384;
         }

         public long getTargetGuid() {
            return this.targetGuid_;
         }

         public BackupStructure.BackupSetStats.Builder setTargetGuid(long value) {
            this.bitField0_ |= 16384;
            this.targetGuid_ = value;
            this.onChanged();
            return this;
         }

         public BackupStructure.BackupSetStats.Builder clearTargetGuid() {
            this.bitField0_ &= -16385;
            this.targetGuid_ = 0L;
            this.onChanged();
            return this;
         }
      }
   }

   public static enum BackupStopCode implements ProtocolMessageEnum {
      NONE(0, 1),
      NORMAL(1, 2),
      USING_ANOTHER(2, 3),
      NOT_USING(3, 4),
      PAUSED(4, 5),
      VALIDATION_NEEDED(5, 6),
      VALIDATING(6, 7),
      RESTORING(7, 8),
      DISABLED(8, 9),
      DISCONNECT(9, 10),
      STALLED(10, 11),
      CLEAR_FILE_TODOS(11, 12),
      TARGET_NOT_READY(12, 13),
      TARGET_OUT_OF_SPACE(13, 14),
      CLOSED(14, 15),
      BUSY(15, 16),
      BATTERY(16, 17);

      public static final int NONE_VALUE = 1;
      public static final int NORMAL_VALUE = 2;
      public static final int USING_ANOTHER_VALUE = 3;
      public static final int NOT_USING_VALUE = 4;
      public static final int PAUSED_VALUE = 5;
      public static final int VALIDATION_NEEDED_VALUE = 6;
      public static final int VALIDATING_VALUE = 7;
      public static final int RESTORING_VALUE = 8;
      public static final int DISABLED_VALUE = 9;
      public static final int DISCONNECT_VALUE = 10;
      public static final int STALLED_VALUE = 11;
      public static final int CLEAR_FILE_TODOS_VALUE = 12;
      public static final int TARGET_NOT_READY_VALUE = 13;
      public static final int TARGET_OUT_OF_SPACE_VALUE = 14;
      public static final int CLOSED_VALUE = 15;
      public static final int BUSY_VALUE = 16;
      public static final int BATTERY_VALUE = 17;
      private static Internal.EnumLiteMap<BackupStructure.BackupStopCode> internalValueMap;
      private static final BackupStructure.BackupStopCode[] VALUES;
      private final int index;
      private final int value;

      public final int getNumber() {
         return this.value;
      }

      public static BackupStructure.BackupStopCode valueOf(int value) {
         switch(value) {
         case 1:
            return NONE;
         case 2:
            return NORMAL;
         case 3:
            return USING_ANOTHER;
         case 4:
            return NOT_USING;
         case 5:
            return PAUSED;
         case 6:
            return VALIDATION_NEEDED;
         case 7:
            return VALIDATING;
         case 8:
            return RESTORING;
         case 9:
            return DISABLED;
         case 10:
            return DISCONNECT;
         case 11:
            return STALLED;
         case 12:
            return CLEAR_FILE_TODOS;
         case 13:
            return TARGET_NOT_READY;
         case 14:
            return TARGET_OUT_OF_SPACE;
         case 15:
            return CLOSED;
         case 16:
            return BUSY;
         case 17:
            return BATTERY;
         default:
            return null;
         }
      }

      public static Internal.EnumLiteMap<BackupStructure.BackupStopCode> internalGetValueMap() {
         return internalValueMap;
      }

      public final Descriptors.EnumValueDescriptor getValueDescriptor() {
         return (Descriptors.EnumValueDescriptor)getDescriptor().getValues().get(this.index);
      }

      public final Descriptors.EnumDescriptor getDescriptorForType() {
         return getDescriptor();
      }

      public static final Descriptors.EnumDescriptor getDescriptor() {
         return (Descriptors.EnumDescriptor)BackupStructure.getDescriptor().getEnumTypes().get(0);
      }

      public static BackupStructure.BackupStopCode valueOf(Descriptors.EnumValueDescriptor desc) {
         if (desc.getType() != getDescriptor()) {
            throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
         } else {
            return VALUES[desc.getIndex()];
         }
      }

      private BackupStopCode(int index, int value) {
         this.index = index;
         this.value = value;
      }

      static {
         internalValueMap = new Internal.EnumLiteMap<BackupStructure.BackupStopCode>() {
            public BackupStructure.BackupStopCode findValueByNumber(int number) {
               return BackupStructure.BackupStopCode.valueOf(number);
            }
         };
         VALUES = values();
      }
   }
}
