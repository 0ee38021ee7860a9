/*
 * Builds and shows AlertDialog instances through layered overloads; every instance and show
 * overload ends in the five-argument instance. That method defaults the title, omits an empty
 * message and makes the dialog non-cancelable. Btn pairs a button label with its click listener.
 * showAsk adds a confirm and cancel pair. showInput instead wraps a cancelable text-input dialog
 * in a Promise.
 */
package com.garnovan.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.garnovan.core.utils.rapid.Util;

public class AlertUtil {
    /**
     * Mutable label and listener pair; a null listener leaves the button with only AlertDialog's
     * dismiss-on-click.
     */
    public static class Btn{
        private String text;
        private DialogInterface.OnClickListener call;

        public Btn(String text, DialogInterface.OnClickListener call) {
            this.text = text;
            this.call = call;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public DialogInterface.OnClickListener getCall() {
            return call;
        }

        public void setCall(DialogInterface.OnClickListener call) {
            this.call = call;
        }
    }

    /**
     * positive must be non-null because it is dereferenced directly; negative is optional.
     */
    public static AlertDialog.Builder instance(Context context, String title, String message, Btn positive, Btn negative){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Util.isEmpty(title) ? "提示" : title);
        if(!Util.isEmpty(message)){
            builder.setMessage(message);
        }
        builder.setPositiveButton(positive.getText(), positive.getCall());
        if(negative != null){
            builder.setNegativeButton(negative.getText(), negative.getCall());
        }
        // Back presses and outside taps do not close the dialog, so only the buttons can.
        builder.setCancelable(false);
        return builder;
    }

    public static AlertDialog.Builder instance(Context context, String title, String message){
        // The default "确定" button has no listener, so clicking it just closes the dialog.
        return instance(context, title, message, new Btn("确定", null), null);
    }

    public static AlertDialog.Builder instance(Context context, String message){
        return instance(context, null, message, new Btn("确定", null), null);
    }

    public static AlertDialog.Builder instance(Context context, String message, DialogInterface.OnClickListener callback){
        return instance(context, null, message, new Btn("确定", callback), null);
    }

    public static AlertDialog.Builder instance(Context context, String message, Btn positive){
        return instance(context, null, message, positive, null);
    }

    public static AlertDialog show(Context context, String title, String message, Btn positive){
        return instance(context, title, message, positive, null).show();
    }

    public static AlertDialog show(Context context, String title, String message, Btn positive, Btn negative){
        return instance(context, title, message, positive, negative).show();
    }

    public static AlertDialog show(Context context, String title, String message){
        return instance(context, title, message).show();
    }

    public static AlertDialog show(Context context, String message){
        return instance(context, message).show();
    }

    public static AlertDialog show(Context context, String message, DialogInterface.OnClickListener callback){
        return instance(context, message, callback).show();
    }

    public static AlertDialog show(Context context, String message, Btn positive){
        return instance(context, message, positive).show();
    }

    /**
     * The shown dialog is discarded; callers cannot dismiss it themselves.
     */
    public static void showAsk(Context context, String message, DialogInterface.OnClickListener positiveCallback, DialogInterface.OnClickListener negativeCallback){
        show(context, "提示", message, new Btn("确定", positiveCallback), new Btn("取消", negativeCallback));
    }

    /**
     * With no negative callback, "取消" just closes the dialog.
     */
    public static void showAsk(Context context, String message, DialogInterface.OnClickListener positiveCallback){
        showAsk(context, message, positiveCallback, null);
    }

    /**
     * Resolves with the entered text on confirm and rejects with "Input Cancel" on 取消, back or an
     * outside tap. The title is used exactly as passed, with no default.
     */
    public static Promise<String> showInput(Context context, String title, String message, String defText){
        // The dialog is built inside the Promise's executor. It is not made non-cancelable, so
        // back presses and outside taps close it.
        return new Promise<>(promise->{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            if(!Util.isEmpty(message)){
                builder.setMessage(message);
            }
            EditText editText = new EditText(context);
            editText.setText(defText);
            builder.setView(editText);
            // Reads the EditText at click time, so the promise resolves with whatever the user
            // typed, defText included if it was left unchanged.
            builder.setPositiveButton("确认", (dialog, which)->{
                promise.resolve(editText.getText().toString());
            });
            builder.setNegativeButton("取消", (dialog, which)->{
                promise.reject(new Exception("Input Cancel"));
            });
            // Back presses and outside taps bypass the button listeners; without this listener the
            // promise would never settle on those paths.
            builder.setOnCancelListener(dialog -> promise.reject(new Exception("Input Cancel")));
            builder.show();
        });

    }
}
