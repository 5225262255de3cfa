package com.renrilin.protos.client;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface FileEventFEDMetadataOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
   */
  boolean hasFEDToFFSEventType();

  /**
   * <code>optional .com.renrilin.protos.client.FEDtoFFSEventType FED_to_FFS_event_type = 1;</code>
   */
  com.renrilin.protos.client.FedMetadata.FEDtoFFSEventType getFEDToFFSEventType();

  /**
   * <code>optional string mime_type_by_extension = 2;</code>
   */
  boolean hasMimeTypeByExtension();

  /**
   * <code>optional string mime_type_by_extension = 2;</code>
   */
  String getMimeTypeByExtension();

  /**
   * <code>optional string mime_type_by_extension = 2;</code>
   */
  ByteString
      getMimeTypeByExtensionBytes();

  /**
   * <code>optional string mime_type_by_bytes = 3;</code>
   */
  boolean hasMimeTypeByBytes();

  /**
   * <code>optional string mime_type_by_bytes = 3;</code>
   */
  String getMimeTypeByBytes();

  /**
   * <code>optional string mime_type_by_bytes = 3;</code>
   */
  ByteString
      getMimeTypeByBytesBytes();

  /**
   * <code>optional string mime_type = 4;</code>
   */
  boolean hasMimeType();

  /**
   * <code>optional string mime_type = 4;</code>
   */
  String getMimeType();

  /**
   * <code>optional string mime_type = 4;</code>
   */
  ByteString
      getMimeTypeBytes();

  /**
   * <code>optional int64 last_modified_time_ms = 5;</code>
   */
  boolean hasLastModifiedTimeMs();

  /**
   * <code>optional int64 last_modified_time_ms = 5;</code>
   */
  long getLastModifiedTimeMs();

  /**
   * <code>optional int64 length = 6;</code>
   */
  boolean hasLength();

  /**
   * <code>optional int64 length = 6;</code>
   */
  long getLength();

  /**
   * <code>optional string md5_checksum = 7;</code>
   */
  boolean hasMd5Checksum();

  /**
   * <code>optional string md5_checksum = 7;</code>
   */
  String getMd5Checksum();

  /**
   * <code>optional string md5_checksum = 7;</code>
   */
  ByteString
      getMd5ChecksumBytes();

  /**
   * <code>optional string sha256_checksum = 8;</code>
   */
  boolean hasSha256Checksum();

  /**
   * <code>optional string sha256_checksum = 8;</code>
   */
  String getSha256Checksum();

  /**
   * <code>optional string sha256_checksum = 8;</code>
   */
  ByteString
      getSha256ChecksumBytes();

  /**
   * <code>optional string open_file_process_name = 9;</code>
   */
  boolean hasOpenFileProcessName();

  /**
   * <code>optional string open_file_process_name = 9;</code>
   */
  String getOpenFileProcessName();

  /**
   * <code>optional string open_file_process_name = 9;</code>
   */
  ByteString
      getOpenFileProcessNameBytes();

  /**
   * <code>optional string open_file_process_owner_username = 10;</code>
   */
  boolean hasOpenFileProcessOwnerUsername();

  /**
   * <code>optional string open_file_process_owner_username = 10;</code>
   */
  String getOpenFileProcessOwnerUsername();

  /**
   * <code>optional string open_file_process_owner_username = 10;</code>
   */
  ByteString
      getOpenFileProcessOwnerUsernameBytes();

  /**
   * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
   */
  boolean hasBusType();

  /**
   * <code>optional .com.renrilin.protos.client.BusType bus_type = 11;</code>
   */
  com.renrilin.protos.client.FedMetadata.BusType getBusType();

  /**
   * <code>optional string device_vendor_name = 12;</code>
   */
  boolean hasDeviceVendorName();

  /**
   * <code>optional string device_vendor_name = 12;</code>
   */
  String getDeviceVendorName();

  /**
   * <code>optional string device_vendor_name = 12;</code>
   */
  ByteString
      getDeviceVendorNameBytes();

  /**
   * <code>optional string device_name = 13;</code>
   */
  boolean hasDeviceName();

  /**
   * <code>optional string device_name = 13;</code>
   */
  String getDeviceName();

  /**
   * <code>optional string device_name = 13;</code>
   */
  ByteString
      getDeviceNameBytes();

  /**
   * <code>optional string device_serial_number = 14;</code>
   */
  boolean hasDeviceSerialNumber();

  /**
   * <code>optional string device_serial_number = 14;</code>
   */
  String getDeviceSerialNumber();

  /**
   * <code>optional string device_serial_number = 14;</code>
   */
  ByteString
      getDeviceSerialNumberBytes();

  /**
   * <code>optional int64 device_capacity = 15;</code>
   */
  boolean hasDeviceCapacity();

  /**
   * <code>optional int64 device_capacity = 15;</code>
   */
  long getDeviceCapacity();

  /**
   * <code>optional int64 content_change_time = 16;</code>
   */
  boolean hasContentChangeTime();

  /**
   * <code>optional int64 content_change_time = 16;</code>
   */
  long getContentChangeTime();

  /**
   * <code>optional int64 create_time = 17;</code>
   */
  boolean hasCreateTime();

  /**
   * <code>optional int64 create_time = 17;</code>
   */
  long getCreateTime();

  /**
   * <code>optional string file_owner_username = 18;</code>
   */
  boolean hasFileOwnerUsername();

  /**
   * <code>optional string file_owner_username = 18;</code>
   */
  String getFileOwnerUsername();

  /**
   * <code>optional string file_owner_username = 18;</code>
   */
  ByteString
      getFileOwnerUsernameBytes();
}
