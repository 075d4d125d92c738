/*
 * Encrypts and decrypts with AES in CBC mode using one Base64-given key and IV fixed per instance,
 * and generates random Base64 keys. Text callers go through EncryptBase64 and DecryptBase64, which
 * convert with the instance encoding and Base64 and delegate to EncryptByte and DecryptByte. In
 * no-padding mode EncryptByte fills input with paddingByte up to a block multiple, and DecryptByte
 * cuts at the first such byte in the last block, so both sides must use the same paddingByte.
 */
package com.cynerio.commons.util.crypto;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * <b>AES 암호화 클래스~</b>
 */
public class CryptAes {
	/**
	 * Any padding value other than CBCNoPadding makes the constructor pick the PKCS5
	 * transformation.
	 */
	public final static int CBCPKCS5Padding = 0;		// 기 본 - > pkcs5 padding
	public final static int CBCNoPadding = 1;

	/**
	 * Must stay sorted ascending, because generateRandomSecretKey checks membership with
	 * Arrays.binarySearch.
	 */
	public final static int[] ENABLE_BIT_LENGTH = new int[]{128, 192, 256};
	public final static int DEFAULT_BIT_LENGTH = ENABLE_BIT_LENGTH[0];

	/**
	 * AES block size in bytes, used both to pad input in no-padding mode and to locate the final
	 * block searched when decrypting.
	 */
	public final static int BLOCK_BYTE_SIZE = 16;

	private static final String ENCRYPT_ALGORITHM = "AES";
	private static final String PKCS5_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String NO_PADDING_TRANSFORMATION = "AES/CBC/NoPadding";
	private static final String DEFAULT_ENCRYPT_ENCODE = "UTF-8";

	private final Logger logger = LogManager.getLogger(getClass());


	private final int padding;
	private final String transformation;
	private final String encoding;

	private final SecretKey cbc_key;
	private final IvParameterSpec cbc_iv;

	public static CryptAes newInstance(String key, String iv, int padding, String encoding){
		return new CryptAes(key, iv, padding, encoding);
	}

	public static CryptAes newInstance(String key, String iv, String encoding){
		return newInstance(key, iv, CryptAes.CBCPKCS5Padding, encoding);
	}

	public static CryptAes newInstance(String key, String iv){
		return newInstance(key, iv, CryptAes.CBCPKCS5Padding, DEFAULT_ENCRYPT_ENCODE);
	}

	/*
         CBCNoPadding 방식으로 암호화 진행시 Block Size의 배수가 아닐 경우 Block Size의 배수까지 채워줄 때 사용할 padding binary.
        */
	@Setter @Getter
	private byte paddingByte = 0x1C;

	private CryptAes(String key, String iv, int padding, String encoding){
		if (StringUtils.isEmpty(key) || StringUtils.isEmpty(iv)) {
			throw new RuntimeException("AES Key, Iv가 정확하지 않습니다.");
		}

		// Padding 설정
		this.padding = padding;
		this.transformation = (padding == CryptAes.CBCNoPadding) ? NO_PADDING_TRANSFORMATION : PKCS5_TRANSFORMATION;

		// encoding
		this.encoding = StringUtils.isEmpty(encoding) ? DEFAULT_ENCRYPT_ENCODE : encoding;


		// Non-Base64 key or iv text makes decode throw IllegalArgumentException, so construction
		// fails; decoded lengths are not checked here and an unsuitable length surfaces from
		// Cipher.init on first use.
		Base64.Decoder base64Decoder = Base64.getDecoder();

		// Secret Key
		byte[] byteAsKey = base64Decoder.decode(key);
		this.cbc_key = new SecretKeySpec(byteAsKey, ENCRYPT_ALGORITHM);

		// Iv
		byte[] byteAsIv = base64Decoder.decode(iv);
		this.cbc_iv = new IvParameterSpec(byteAsIv);

		logger.info("== CryptAes 생성 ==");
	}

	/**
	 * Returns null for null input; charset or cipher failures are rethrown wrapped in
	 * RuntimeException.
	 */
	public String EncryptBase64(String inputStr) {
		try {
			if(inputStr == null) return null;
			byte[] inputAsBytes = inputStr.getBytes(encoding);
			byte[] outputAsBytes = EncryptByte(inputAsBytes);
			return Base64.getEncoder().encodeToString(outputAsBytes);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String DecryptBase64(String strEnc) {
		if(strEnc == null) return null;
		try {
			byte[] encAsBytes = Base64.getDecoder().decode(strEnc);
			byte[] decAsBytes = DecryptByte(encAsBytes);
			return new String(decAsBytes, encoding);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] DecryptByte(byte[] encAsBytes) throws Exception {

		Cipher decryptCipher = Cipher.getInstance(transformation);
		decryptCipher.init(Cipher.DECRYPT_MODE, cbc_key, cbc_iv);
		byte[] decAsBytes = decryptCipher.doFinal(encAsBytes);
		// NoPadding 이면서 마지막 블록에 padding byte가 있을 경우 그 위치부터 잘라낸다.
		if(padding == CryptAes.CBCNoPadding) {
			// The search starts at length minus 16 so only the final block is examined; e.g. 20
			// plaintext bytes padded to 32 decrypt to 32, the first paddingByte is found at index
			// 20, and the copy keeps 20 bytes.
			int idx = ArrayUtils.indexOf(decAsBytes, paddingByte, decAsBytes.length - BLOCK_BYTE_SIZE);
			if (idx > -1) {
				decAsBytes = Arrays.copyOf(decAsBytes, idx);
			}
		}
		return decAsBytes;
	}

	/**
	 *
	 * 입력 바이트를 AES로 암호화한다.
	 *
	 * @param source 입력 값
	 * @return 암호화 된 데이터
	 * @throws Exception 암호화 에러
	 */
	public byte[] EncryptByte(byte[] source) throws Exception {

		// NoPadding일 때 Block Size에 맞춰 배열크기를 Block Size의 배수로 만들어 준다.
		if(padding == CryptAes.CBCNoPadding) {
			// Example: 20 bytes gives rest 4, so 12 paddingByte values extend it to 32; input
			// already a multiple of 16, including empty input, is passed on unchanged.
			int rest = source.length % BLOCK_BYTE_SIZE;
			if(rest > 0) {
				byte[] temp = source;
				source = new byte[temp.length + (BLOCK_BYTE_SIZE - rest)];
				System.arraycopy(temp, 0, source, 0, temp.length);
				Arrays.fill(source, temp.length, source.length, paddingByte);
			}
		}

		Cipher encryptCipher = Cipher.getInstance(transformation);
		encryptCipher.init(Cipher.ENCRYPT_MODE, cbc_key, cbc_iv);
		return encryptCipher.doFinal(source);
	}

	public static String generateRandomSecretKey() throws Exception {
		return generateRandomSecretKey(DEFAULT_BIT_LENGTH);
	}

	public static String generateRandomSecretKey(int bitSize) throws Exception {
		// binarySearch returns a negative index for absent values, so e.g. 512 is rejected before
		// KeyGenerator is asked.
		if(Arrays.binarySearch(ENABLE_BIT_LENGTH, bitSize) < 0) {
			throw new RuntimeException("지원하지 않는 Key Bit Size 입니다.(bitSize: " + bitSize + ")");
		}

		KeyGenerator keyGen = KeyGenerator.getInstance(ENCRYPT_ALGORITHM);
		keyGen.init(bitSize);

		SecretKey key = keyGen.generateKey();

		byte[] raw = key.getEncoded();

		return Base64.getEncoder().encodeToString(raw).trim();
	}

	public static String[] generateRandomKeyIv() throws Exception {
		return generateRandomKeyIv(DEFAULT_BIT_LENGTH);
	}

	public static String[] generateRandomKeyIv(int bitSize) throws Exception {
		String[] keyIv = new String[2];
		keyIv[0] = generateRandomSecretKey(bitSize);
		// The IV is drawn as a 128-bit key, giving 16 bytes to match the AES block size whatever
		// bitSize the key uses.
		keyIv[1] = generateRandomSecretKey(128);

		System.out.format("####################################################\n"
				+ "# AES KEY/IV INFO\n"
				+ "####################################################\n"
				+ "# BIT SIZE: %s\n"
				+ "# KEY : %s\n"
				+ "# IV  : %s\n"
				+ "####################################################\n", bitSize,  keyIv[0],  keyIv[1]);

		return keyIv;
	}
}
