/*
 * Wraps JCA ciphers, key generators and a key-derivation function in static helpers that take and
 * return strings. AES text is encrypted and decrypted with either the class's built-in 16-byte key
 * or a key the caller supplies. RSA encryption works from a raw modulus and exponent, and
 * passwords are hashed with PBKDF2. The aesEncrypt/aesDecrypt overloads are a matched pair: the
 * cipher bytes pass through PlatformSpecTools' b64encode, may get an outer URL-safe Base64 layer,
 * and decryption removes these layers in reverse. The aesB64 pair uses CBC and plain Base64, so
 * output of one pair cannot be decrypted by the other.
 */
package quabedex.base.misc;

import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

// encrypt/decrypt routines
public class EncryptUtils {
    // 16-byte AES key, also used as the PBKDF2 salt in getPwHash
    private static final byte keyValue[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};

    public static String encryptLfd(String origLfd, String sid) {
        // The plaintext is the two values joined by a hyphen, so "A12" and "7" encrypt "A12-7";
        // aesDecrypt(result, true) returns that joined string.
        return aesEncrypt(origLfd + "-" + sid, keyValue, true);
    }

    public static String aesEncrypt(String s) {
        return aesEncrypt(s, keyValue, false);
    }

    public static String aesEncrypt(String s, byte keyVal[], boolean createUrlSafe) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(keyVal, "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // getBytes() uses the platform default charset, so decryption returns the same text
            // only when both sides share that charset.
            byte[] byteCipherText = aesCipher.doFinal(s.getBytes());
            String cipherText = new String(PlatformSpecTools.getInstance().b64encode(byteCipherText));
            // With createUrlSafe the already-encoded text is Base64-encoded a second time in the
            // URL-safe alphabet, and decoding needs decodeFirst=true.
            return createUrlSafe ? Base64.encodeBase64URLSafeString(cipherText.getBytes()) : cipherText;
        } catch (Exception e) {
            // Any failure, including a null s or a key of invalid length, is printed and reported
            // as null instead of being thrown.
            System.out.println(e);
            return null;
        }
    }

    public static String aesB64Encrypt(String inputString, byte[] keyVal) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(keyVal, "AES");
        // keyVal is passed both as the key and as the CBC IV, and the IV must be 16 bytes, so only
        // 16-byte keys work here even though AES also accepts 24 and 32.
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(keyVal));
        // Explicit UTF-8 keeps the result independent of the platform charset, and errors
        // propagate to the caller.
        byte[] byteCipherText = aesCipher.doFinal(inputString.getBytes("UTF-8"));
        return Base64.encodeBase64String(byteCipherText);
    }

    public static String aesB64Decrypt(String inputString, byte[] keyVal) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(keyVal, "AES");
        Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(keyVal));
        // A wrong key or altered input can fail the PKCS5 padding check and throw instead of
        // returning text.
        byte[] byteCipherText = aesCipher.doFinal(Base64.decodeBase64(inputString));
        return new String(byteCipherText, "UTF-8");
    }

    public static String aesDecrypt(String s) {
        return aesDecrypt(s, keyValue, false);
    }

    public static String aesDecrypt(String s, boolean decodeFirst) {
        return aesDecrypt(s, keyValue, decodeFirst);
    }

    public static String aesDecrypt(String s, byte[] keyVal, boolean decodeFirst) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(keyVal, "AES");
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey);
            // When decodeFirst is set, the outer URL-safe layer added by aesEncrypt is removed
            // before PlatformSpecTools' b64decode handles the inner layer.
            String cipherText = decodeFirst ? new String(Base64.decodeBase64(s)) : s;
            byte[] byteCipherText = aesCipher.doFinal(PlatformSpecTools.getInstance().b64decode(cipherText));
            return new String(byteCipherText);
        } catch (Exception e) {
            // Decryption failures return null silently, while aesEncrypt prints the exception
            // first.
            return null;
        }
    }

    public static String generateAESKey(int keySize) throws Exception {
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // keySize must be an AES size the provider accepts, such as 128, 192 or 256, or init
        // throws.
        kg.init(keySize);
        SecretKey key = kg.generateKey();
        return Base64.encodeBase64String(key.getEncoded());
    }

    public static void generateRSAKeyPair(int keySize) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(keySize);
        KeyPair keypair = keyGen.genKeyPair();
        // The pair is not returned; it is written only to keys.txt in the working directory, which
        // replaces any existing file there.
        save2File(new File("keys.txt"), keypair);
    }

    private static void save2File(File keyFile, KeyPair pair) throws Exception {
        KeyFactory fact = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec pub = fact.getKeySpec(pair.getPublic(), RSAPublicKeySpec.class);
        RSAPrivateKeySpec priv = fact.getKeySpec(pair.getPrivate(), RSAPrivateKeySpec.class);
        FileWriter out = new FileWriter(keyFile);
        out.write(String.format("PUBLIC MOD %s\n", pub.getModulus().toString()));
        out.write(String.format("PUBLIC EXP %s\n", pub.getPublicExponent().toString()));
        out.write(String.format("PRIVATE MOD %s\n", priv.getModulus().toString()));
        out.write(String.format("PRIVATE EXP %s\n", priv.getPrivateExponent().toString()));
        out.write("\n");
        out.write("PRIVATE .NET XML\n");

        // The cast relies on the generator producing a CRT private key, whose extra components the
        // .NET RSAKeyValue XML needs.
        RSAPrivateCrtKey priv1 = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger modulus = priv1.getModulus();
        BigInteger publicExponent = priv1.getPublicExponent();
        BigInteger privateExponent = priv1.getPrivateExponent();
        BigInteger primeP = priv1.getPrimeP();
        BigInteger primeQ = priv1.getPrimeQ();
        BigInteger primeExponentP = priv1.getPrimeExponentP();
        BigInteger primeExponentQ = priv1.getPrimeExponentQ();
        BigInteger crtCoefficient = priv1.getCrtCoefficient();

        StringBuilder key = new StringBuilder();
        key.append("<RSAKeyValue>\n");
        write(key, "Modulus", modulus);
        write(key, "Exponent", publicExponent);
        write(key, "P", primeP);
        write(key, "Q", primeQ);
        write(key, "DP", primeExponentP);
        write(key, "DQ", primeExponentQ);
        write(key, "InverseQ", crtCoefficient);
        // Each element holds Base64 of the integer's magnitude bytes, produced by encode.
        write(key, "D", privateExponent);
        key.append("</RSAKeyValue>");

        out.write(key.toString());
        out.close();
    }


    /**
     * The modulus and exponent can be the PUBLIC MOD and PUBLIC EXP lines from keys.txt. With the
     * JDK's default PKCS#1 padding, the UTF-8 content must fit one block, e.g. at most 245 bytes
     * for a 2048-bit key.
     */
    public static String rsaEncrypt(String content, BigInteger modulus, BigInteger exponent) throws Exception {
        RSAPublicKeySpec pub = new RSAPublicKeySpec(modulus, exponent);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(pub);
        Cipher encryptCipher = Cipher.getInstance("RSA");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] byteCipherText = encryptCipher.doFinal(content.getBytes("UTF-8"));
        return Base64.encodeBase64String(byteCipherText);
    }

    private static void write(StringBuilder key, String name, BigInteger value) throws UnsupportedEncodingException {
        key.append("  <").append(name).append(">");
        key.append(encode(value));
        key.append("</").append(name).append(">\n");
    }

    private static String encode(BigInteger value) throws UnsupportedEncodingException {
        // encodeInteger yields only Base64 characters, so decoding them as ASCII loses nothing.
        return new String(Base64.encodeInteger(value), "ASCII");
    }


    public static String getPwHash(String pw) {
        try {
            // The salt is the built-in key, so the same password always gives the same 128-bit
            // hash. A null pw throws inside the try and yields null.
            PBEKeySpec spec = new PBEKeySpec(pw.toCharArray(), keyValue, 65536, 128);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return Base64.encodeBase64String(factory.generateSecret(spec).getEncoded());
        } catch (Exception e) {
            return null;
        }
    }
}
