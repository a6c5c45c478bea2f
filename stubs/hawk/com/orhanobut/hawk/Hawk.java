// Stand-in for Hawk 1.x (com.orhanobut.hawk), which no registry serves: only the members DBHelper calls.
// Values are serialized, encrypted with AES under a key made once, and kept in SharedPreferences.
package com.orhanobut.hawk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Hawk {
    private static final String KEY = "hawk.key";
    private static final int IV_LENGTH = 12;

    static SharedPreferences storage;

    public static HawkBuilder init(Context context){
        return new HawkBuilder(context);
    }

    public static <T> boolean put(String key, T value){
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bytes.toByteArray());
            byte[] stored = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, stored, IV_LENGTH, sealed.length);
            return storage().edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            throw new IllegalStateException("Hawk could not store " + key, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue){
        String text = storage().getString(key, null);
        if (text == null) {
            return defaultValue;
        }
        try {
            byte[] stored = Base64.decode(text, Base64.NO_WRAP);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(stored, IV_LENGTH))
                    .doFinal(stored, IV_LENGTH, stored.length - IV_LENGTH);
            return (T) new ObjectInputStream(new ByteArrayInputStream(plain)).readObject();
        } catch (Exception e) {
            throw new IllegalStateException("Hawk could not read " + key, e);
        }
    }

    private static SharedPreferences storage(){
        if (storage == null) {
            throw new IllegalStateException("Hawk is not built: call Hawk.init(context)...build() first");
        }
        return storage;
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        String key = storage().getString(KEY, null);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            storage().edit().putString(KEY, key).commit();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
