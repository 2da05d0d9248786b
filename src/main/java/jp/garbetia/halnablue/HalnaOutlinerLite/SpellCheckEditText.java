/*
 * EditText whose suggestions and spell checking stay off until setDoSpellCheck(true). It also has
 * a static helper that uses reflection to clear View references the InputMethodManager holds for a
 * given context.
 */
package jp.garbetia.halnablue.HalnaOutlinerLite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;

/**
 * スペルチェック可能なＥｄｉｔＴｅｘｔ
 */
public class SpellCheckEditText extends androidx.appcompat.widget.AppCompatEditText {
     /**
      * Starts false, so suggestions are off until enabled.
      */
     private boolean spellCheckEnabled = false;
         
     public SpellCheckEditText(Context context, AttributeSet attrs, int    defStyle)
     {
         super(context,  attrs, defStyle);
     }
     
     public SpellCheckEditText(Context context, AttributeSet attrs)
     {
         super(context,  attrs);
     }

     public SpellCheckEditText(Context context) {
        super(context);
    }

    /**
     * Returns false whenever the flag is off, whatever the input type asks for.
     */
    @Override
     public boolean isSuggestionsEnabled()
     {
         if (spellCheckEnabled)
        	return super.isSuggestionsEnabled();
         else
        	 return false;
     }
     
     public void setDoSpellCheck(boolean isSpellCheck) {
    	 spellCheckEnabled = isSpellCheck;
    	 // Re-applies the unchanged input type so the view refreshes its input state with the new
    	 // flag.
    	 setInputType(getInputType());
     }
     
     @Override
     protected void onDetachedFromWindow() {
    	 super.onDetachedFromWindow();
     }

    /**
     * Makes each declared field of the manager accessible and nulls every field holding a View
     * whose context is the given one. The loop stops at the first View field from another context.
     * Errors on a single field are printed and the loop goes on. Returns at once for a null
     * context or a missing service.
     */
    public static void clearInputMethodReferences(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = null;
        try {
            imm = ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE));
        }  catch (Throwable t) {
            t.printStackTrace();
        }

        if (imm == null) {
            return;
        }

        // getDeclaredFields covers only the runtime class's own fields, not those of its
        // superclasses.
        Field[] fields = imm.getClass().getDeclaredFields();
        for(Field field : fields) {
            Object field_obj;

            try {
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }

                field_obj = field.get(imm);

                if (field_obj != null &&
                        field_obj instanceof View) {

                    if(((View)field_obj).getContext() == context) {
                        field.set(imm, null);
                    } else {
                        return;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
