/*
 * Wraps Bouncy Castle signers behind a byte algorithm code and short-offset buffer methods, with
 * errors raised through KeyCodecException.fail. The constructor picks the engine, initKey binds a
 * key and direction, and then sign, verify or update feed that engine, which is reset after each
 * sign or verify. Code -47 sets verifyMode, which blocks sign and verify and opens signWithLength,
 * extractSignature and verifyStored instead. extractSignature keeps a copy of its input in the
 * signature field, which verifyStored then checks. So extractSignature must run before
 * verifyStored.
 */
package app.codec;

import java.lang.reflect.Field;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.SignerWithRecovery;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class SignatureAdapter extends WordOps {
public Mixer key;
public boolean keyReady;
public boolean verifyMode;
public byte algorithm;
public Signer engine;
public byte[] signature;

/**
 * Codes -47 and 9 build the same ISO9796d2Signer with SHA-1 and differ only in verifyMode. Any
 * unlisted code fails with reason 3 and leaves engine null.
 */
public SignatureAdapter(byte alg) {
	super();
	algorithm = alg;
	verifyMode = false;
	
	switch(alg) {
	case -47:
	    engine = new ISO9796d2Signer(new RSAEngine(),
	        new SHA1Digest());
	    verifyMode = true;
		break;
	case 9:
		engine = new ISO9796d2Signer(new RSAEngine(),
		        new SHA1Digest());
		break;
	case 10:
		engine = new RSADigestSigner(
		        new SHA1Digest());
		break;
	case 11:
		engine = new RSADigestSigner(
		        new MD5Digest());
		break;
	case 12:
		engine = new ISO9796d2Signer(new RSAEngine(),
		        new RIPEMD160Digest());
		break;
	case 13:
		engine = new RSADigestSigner(
		        new RIPEMD160Digest());
		break;
	case 17:
	    engine = new DSADigestSigner(new ECDSASigner(),
	        new SHA1Digest());
		break;
	case 24:
	    engine = new DSADigestSigner(new ECDSASigner(),
	        new SHA256Digest());
		break;
	default:
		KeyCodecException.fail((short) 3);
	}
}

@Override
public byte getAlgorithm() {
	return algorithm;
}

@Override
public void initKey(Mixer key, byte mode) throws KeyCodecException {
	if (null == key) KeyCodecException.fail((short) 2);
	if (!key.isValid()) KeyCodecException.fail((short) 2);
	if (!(key instanceof KeyParams)) KeyCodecException.fail((short) 1);
	
	// A mode of 1 initialises the engine for signing; every other mode value initialises it for
	// verification.
	engine.init(mode == 1,
				((KeyParams) key).getParameters());
	
	this.key = key;
	this.keyReady = true;
}

@Override
public void init(Mixer key, byte sign, byte[] bArray, short bOff, short bLen) throws KeyCodecException {
	// Always fails with reason 1, whatever the arguments.
	KeyCodecException.fail((short) 1);
}

@Override
public boolean verify(byte[] inBuff, short inOffset, short inLength, byte[] sigBuff, short sigOffset, short sigLen) throws KeyCodecException {
	if (verifyMode) KeyCodecException.fail((short) 5);
	if (!keyReady) KeyCodecException.fail((short) 4);
	
	engine.update(inBuff, inOffset, inLength);
	// verifySignature takes a whole array, so the signature range is copied into an array of
	// exactly sigLen bytes.
	byte[] sigBuff2 = new byte[sigLen];
	ByteArrays.copyRange(sigBuff, sigOffset, sigBuff2, (short)0, sigLen);
	final boolean ok = engine.verifySignature(sigBuff2);
	// The reset clears hashed input so the next operation starts from an empty message.
	engine.reset();
	return ok;
}

@Override
public short sign(byte[] inBuff, short inOffset, short inLength,
		byte[] sigBuff, short sigOffset) throws KeyCodecException {
	if (verifyMode) KeyCodecException.fail((short) 5);
	if (!keyReady) KeyCodecException.fail((short) 4);
	
	// Bytes passed earlier through update are still in the engine, so the signature covers them
	// followed by this range.
	engine.update(inBuff, inOffset, inLength);
	
	try {
		final byte[] sigBuff2 = engine.generateSignature();
		ByteArrays.copyRange(sigBuff2, (short)0,
				sigBuff, sigOffset, (short) sigBuff2.length);
		return (short) sigBuff2.length;
	} catch(CryptoException e) {
		KeyCodecException.fail((short) 5);
		return -1;
	} catch (DataLengthException ex) {
		KeyCodecException.fail((short) 1);
		return -1;
	} finally {
		// Runs on success and on both failure paths, so a failed signature never leaves input in
		// the engine.
		engine.reset();
	}
}
	

public short signWithLength(byte[] inBuff, short inOffset, short inLength,
	    byte[] sigBuff, short sigOffset, short[] sigLen, short byteIndex) throws KeyCodecException {
	    if (!verifyMode) KeyCodecException.fail((short) 5);
	    if (!keyReady) KeyCodecException.fail((short) 4);
	    
	    engine.update(inBuff, inOffset, inLength);
	    
	    try {
	        final byte[] sigBuff2 = engine.generateSignature();
	        ByteArrays.copyRange(sigBuff2, (short)0,
	            sigBuff, sigOffset, (short)sigBuff2.length);
	        
	        // Get the key size in bits
	        short keyBits = key.bitLength();
	        
	        // Get the message length using reflection
	        Field messageLengthField = engine.getClass().getDeclaredField("messageLength");
	        messageLengthField.setAccessible(true);
	        int messageLength = messageLengthField.getInt(engine);
	        
	        // Shorten the message length by the bytes that exceed the key size
	        int actualDataLength = messageLength + 20;
	        // For example, with a 1024-bit key and messageLength 110, actualDataLength is 130 and
	        // paddingLength is 1040 + 20 - 1024 = 36 bits. That rounds up to 5 bytes, so 105 is
	        // stored. With messageLength 100 the result is -44, and 100 is stored unchanged.
	        int paddingLength = (actualDataLength * 8) + 20 - keyBits; // Calculate padding length in bits
	        int encryptedDataLength;
	        
	        if (paddingLength > 0) {
	            // Adjust for bit-to-byte rounding up
	            int paddingBytes = (paddingLength + 7) / 8; // Round up to nearest byte
	            encryptedDataLength = messageLength - paddingBytes;
	        } else {
	            encryptedDataLength = messageLength;
	        }
	        
	        sigLen[byteIndex] = (short)encryptedDataLength;
	        return (short) sigBuff2.length;
	        
	    } catch(CryptoException e) {
	        KeyCodecException.fail((short) 5);
	        return -1;
	    } catch (DataLengthException ex) {
	        KeyCodecException.fail((short) 1);
	        return -1;
	    } catch (Exception ex) {
	        KeyCodecException.fail((short) 5);
	        return -1;
	    } finally {
	        engine.reset();
	    }
	}

@Override
public void update(byte[] inBuff, short inOffset, short inLength) throws KeyCodecException {
	// Only readiness is checked, so this may add data ahead of any later sign, verify or
	// signWithLength call.
	if (!keyReady) KeyCodecException.fail((short) 4);
	engine.update(inBuff, inOffset, inLength);
}

@Override
public short getSignatureLength() throws KeyCodecException {
	if (!keyReady) KeyCodecException.fail((short) 4);
	if (!key.isValid()) KeyCodecException.fail((short) 2);
	
	switch(algorithm) {
	case 17:
	case 24:
		// Multiplication binds before the shift, so a 256-bit key gives (512 >> 3) + 8 = 72. Code
		// -47 matches no case and reaches the return 0.
		return (short)(8 + (2 * key.bitLength() >> 3));
	case 9:
	case 10:
	case 11:
	case 12:
	case 13:
		return (short)(key.bitLength() >> 3);
	}
	return 0;
}

public short recoverSignature(byte[] inBuff, short inOffset, short inLength,
		byte[] outBuff, short outOffset) throws KeyCodecException {
	throw new UnsupportedOperationException("Not supported yet.");
}

public short extractSignature(byte[] inBuff, short inOffset, short inLength
		) throws KeyCodecException {
	if (!verifyMode) KeyCodecException.fail((short) 5);
	if (!keyReady) KeyCodecException.fail((short) 4);
	
	// The copy is kept in the signature field for the later verifyStored call.
	signature = ArrayFactory.allocate(inLength, (byte) 1);
	ByteArrays.copyRange(inBuff, inOffset,
			signature, (short)0, inLength);
	
	try {
        // An engine that is not a SignerWithRecovery throws here, and the catch turns that into
        // reason 1. The return value is the length of the recovered message, not of the signature.
        SignerWithRecovery xengine = (SignerWithRecovery) engine;
		xengine.updateWithRecoveredMessage(signature);
		
        final byte[] sigBuff2 = xengine.getRecoveredMessage();
        return (short)sigBuff2.length;
	} catch (Exception ex) {
		KeyCodecException.fail((short) 1);
        return -1;
	}
}

public void verifyRecover(byte[] sigBuff, short sigOffset, short sigLen,
		byte[] outBuff, short outOffset, short length)
		throws KeyCodecException {
	throw new UnsupportedOperationException("Not supported yet.");
}

public boolean verifyStored(byte[] inBuff, short inOffset, short inLength)
	throws KeyCodecException {
	if (!verifyMode) KeyCodecException.fail((short) 5);
	// Fails unless extractSignature has stored a signature since this object was built.
	if (null == signature) KeyCodecException.fail((short) 5);
	if (!keyReady) KeyCodecException.fail((short) 4);
	
	engine.update(inBuff, inOffset, inLength);
	final boolean ok = engine.verifySignature(signature);
	engine.reset();
	return ok;
}

}
