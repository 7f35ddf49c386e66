/*
 * EditText whose pre-IME key handling is handed entirely to native code. onKeyPreIme returns
 * whatever nativeOnKeyPreIme reports, so the native side decides whether a key is consumed before
 * the input method sees it.
 */
package com.solsatra.android.GAND.GloftGTHF;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;

class EditTextField extends EditText
{
        public EditTextField(Context context)
        {
                super(context);
        }

        public native static void nativeInit();

        public native boolean nativeOnKeyPreIme(int keyCode, KeyEvent event);
        
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event)
        {
        	return nativeOnKeyPreIme(keyCode, event);
        }
        
}
