/*
 * Binds OpenSSL's EVP cipher and digest functions to Java through JNA direct mapping: the static
 * initializer registers every native method of this class against a library name picked per
 * platform, so the library loads on the first use of the class. Constants name the integer
 * arguments and return codes of those functions, small PointerType classes stand for opaque native
 * handles, and EVP_CIPHER_CTX is a Structure whose memory is handed to OpenSSL as the context.
 */
package com.renrilin.jna.openssl;

import com.renrilin.jna.types.UnsignedPrimitives;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.Structure;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

public class OpenSSLCryptoLib {

  private static final Logger log = LoggerFactory.getLogger(OpenSSLCryptoLib.class, "OPENSSL::");

  static {
    String libraryName = getOpenSSLLibraryName();
    log.info("Loading OpenSSLCryptoLib Library: '{}'", libraryName);
    // Binds the native static methods below to symbols of this library; if loading fails, class
    // initialization fails and the class cannot be used.
    Native.register(libraryName);
    log.info("Registered OpenSSLCryptoLib");
  }

  private static String getOpenSSLLibraryName() {
    // 64-bit Windows uses a separately named library; every other case loads openssl-crypto, with
    // JNA adding the platform's file prefix and suffix.
    if(SystemProperties.getOs() == Os.Windows && SystemProperties.isArch64bit()) {
      return "openssl-crypto64";
    }
    return "openssl-crypto";
  }

  /**
   * Values for the enc argument of EVP_CipherInit_ex: 1 encrypts, 0 decrypts, -1 keeps the
   * direction already set.
   */
  public interface ACTION {
    public static final int DECRYPT = 0;
    public static final int ENCRYPT = 1;
    public static final int NO_CHANGE = -1;
  }

  /**
   * Return codes as the cipher code tests them; only 1 counts as success.
   */
  public interface RESULT {
    public static final int SUCCESS = 1;
    public static final int FAILURE = 0;
  }

  public interface PADDING {
    public static final int ENABLE = 1;
    public static final int DISABLE = 0;
  }

  /**
   * Opaque handle; passing null selects OpenSSL's default implementation.
   */
  public static class ENGINE extends PointerType {
    public ENGINE(Pointer address) {
      super(address);
    }

    public ENGINE() {
      super();
    }
  };

  public static class EVP_CIPHER extends PointerType {
    public EVP_CIPHER(Pointer address) {
      super(address);
    }

    public EVP_CIPHER() {
      super();
    }
  };

  // Mirrors the native EVP_CIPHER_CTX struct layout.
  public static class EVP_CIPHER_CTX extends Structure {
    public EVP_CIPHER cipher;
    public ENGINE engine;
    public int encrypt;
    public int buf_len;
    /**
     * JNA sizes the struct from these preallocated arrays, so their lengths fix its native size
     * and the offsets of later fields.
     */
    public byte[] oiv = new byte[16];
    public byte[] iv = new byte[16];
    public byte[] buf = new byte[32];
    public int num;
    public Pointer app_data;
    public int key_len;
    public NativeLong flags;
    public Pointer cipher_data;
    public int final_used;
    public int block_mask;
    public byte[] lastBlock = new byte[32];

    /**
     * Must match the native declaration order, since JNA lays out memory in exactly this order.
     */
    @Override
    protected List<String> getFieldOrder() {
      return Arrays.asList("cipher", "engine", "encrypt", "buf_len", "oiv",
          "iv", "buf", "num", "app_data", "key_len", "flags", "cipher_data",
          "final_used", "block_mask", "lastBlock");
    }

    public EVP_CIPHER_CTX() {
      super();
    }

    public EVP_CIPHER_CTX(Pointer peer) {
      super(peer);
    }

    /**
     * Variants for passing the struct as a pointer or by value in JNA signatures.
     */
    public static class ByReference extends EVP_CIPHER_CTX implements Structure.ByReference {
    };

    public static class ByValue extends EVP_CIPHER_CTX implements Structure.ByValue {
    };
  };

  public static class EVP_MD extends PointerType {
    public EVP_MD(Pointer address) {
      super(address);
    }

    public EVP_MD() {
      super();
    }
  };

  public static class EVP_MD_CTX extends PointerType {
    public EVP_MD_CTX(Pointer address) {
      super(address);
    }

    public EVP_MD_CTX() {
      super();
    }
  };

  /**
   * Prepares a caller-allocated context; the struct's JNA-managed memory serves as the native
   * context.
   */
  public native static void EVP_CIPHER_CTX_init(EVP_CIPHER_CTX ctx);

  public native static EVP_CIPHER EVP_aes_128_cbc();

  public native static EVP_CIPHER EVP_aes_256_cbc();

  public native static EVP_CIPHER EVP_bf_cbc();

  /**
   * A null cipher or key keeps what the context already has; enc takes an ACTION value.
   */
  public native static int EVP_CipherInit_ex(EVP_CIPHER_CTX ctx,
      EVP_CIPHER cipher, ENGINE engine, byte[] key, byte[] iv, int enc);

  public native static int EVP_CIPHER_CTX_block_size(EVP_CIPHER_CTX ctx);

  public native static int EVP_CIPHER_CTX_key_length(EVP_CIPHER_CTX ctx);

  public native static int EVP_CIPHER_CTX_iv_length(EVP_CIPHER_CTX ctx);

  public native static int EVP_CIPHER_CTX_set_padding(EVP_CIPHER_CTX ctx, int pad);

  public native static int EVP_CIPHER_CTX_set_key_length(EVP_CIPHER_CTX x, int keylen);

  /**
   * outl receives the bytes written to out, which can differ from inl because partial blocks are
   * buffered.
   */
  public native static int EVP_CipherUpdate(EVP_CIPHER_CTX ctx, byte[] out,
      IntBuffer outl, byte[] in, int inl);

  public native static int EVP_CipherFinal_ex(EVP_CIPHER_CTX ctx, byte[] outm,
      IntBuffer outl);

  /**
   * Frees cipher-specific data held by the context, not the struct memory itself.
   */
  public native static int EVP_CIPHER_CTX_cleanup(EVP_CIPHER_CTX ctx);

  /**
   * OpenSSL allocates this digest context and returns it as an opaque handle, to be freed with
   * EVP_MD_CTX_destroy.
   */
  public native static EVP_MD_CTX EVP_MD_CTX_create();

  public native static int EVP_DigestInit_ex(EVP_MD_CTX ctx, EVP_MD type, ENGINE impl);

  public native static int EVP_MD_CTX_destroy(EVP_MD_CTX ctx);

  public native static int EVP_MD_CTX_cleanup(EVP_MD_CTX ctx);

  /**
   * cnt uses a size_t wrapper so its width matches the native type.
   */
  public native static int EVP_DigestUpdate(EVP_MD_CTX ctx, byte[] data, UnsignedPrimitives.size_t cnt);

  public native static int EVP_DigestFinal_ex(EVP_MD_CTX ctx, byte[] md, IntBuffer s);

  public native static EVP_MD EVP_md5();

  public native static EVP_MD EVP_sha256();

  /**
   * Returns the digest length in bytes for the given algorithm.
   */
  public native static int EVP_MD_size(EVP_MD md);
}
