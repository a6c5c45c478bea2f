// Stand-in for Hawk 1.x (com.orhanobut.hawk), which no registry serves: only the members DBHelper calls.
package com.orhanobut.hawk;

import android.content.Context;

public class HawkBuilder {
    public enum EncryptionMethod {
        MEDIUM
    }

    private final Context context;

    HawkBuilder(Context context){
        this.context = context;
    }

    public HawkBuilder setEncryptionMethod(EncryptionMethod method){
        return this;
    }

    public void build(){
        Hawk.storage = context.getSharedPreferences("Hawk", Context.MODE_PRIVATE);
    }
}
