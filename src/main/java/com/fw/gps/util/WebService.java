/*
 * Wraps a single SOAP call. The constructor names the method and endpoint; SyncGet or
 * SyncGetReturnByThread adds the parameters plus the key and runs Get on a new thread. The text of
 * the method's Result property is then handed to every registered listener, so listeners should be
 * added before the call. Delivery goes through a Handler on the creating thread, or, with
 * returnByThread, directly on the worker thread. An optional loading dialog is shown and dismissed
 * around the request, and a toast reports a failed call only when a dialog was requested.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.aitracker.R;

import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {

    private static final String NAMESPACE = "http://tempuri.org/";
    private String Key = "YOUR_API_KEY";
    private String serverPath;
    private Context context;
    private int id;
    private String methodName;
    /**
     * Written by the worker thread and read when listeners are notified; null when the call
     * failed.
     */
    private String result = null;
    /**
     * When true, listeners run on the worker thread instead of the creating thread.
     */
    private boolean returnByThread;
    private Thread getThread = null;
    private SoapObject rpc;
    private SoapSerializationEnvelope envelope;

    /**
     * Null means no loading dialog and no error toast; the boolean constructors leave it null when
     * passed false.
     */
    private String dialog;//loading dialog text
    private Dialog loadingProgressDialog;

    public static interface WebServiceListener extends EventListener {
        void onWebServiceReceive(String name, int id, String result);
    }

    /**
     * Add and remove hold the lock; notifyGet walks the Vector's enumeration without it.
     */
    private Vector<WebServiceListener> WebServiceRepository = new Vector<WebServiceListener>();
    private Lock WebServiceRepositorylock = new ReentrantLock();

    /**
     * Unlike the boolean constructors, any non-null string given here is shown as the loading
     * text.
     */
    public WebService(Context context, int id, String dialog, String methodName) {
        this.methodName = methodName;
        this.serverPath = "http://app.tracker.example:5588/openapiv3.asmx";
        rpc = new SoapObject(NAMESPACE, methodName);
        this.context = context;
        this.id = id;
        this.dialog = dialog;
    }

    public WebService(Context context, int id, boolean dialog, String methodName) {
        this.methodName = methodName;
        rpc = new SoapObject(NAMESPACE, methodName);
        this.context = context;
        this.serverPath = "http://app.tracker.example:5588/openapiv3.asmx";
        this.id = id;
        if (dialog)
            this.dialog = (String) context.getResources().getText(R.string.loading);
    }

    /**
     * Same as the boolean constructor, but the caller chooses the endpoint.
     */
    public WebService(Context context, String serverPath, int id, boolean dialog, String methodName) {
        this.methodName = methodName;
        rpc = new SoapObject(NAMESPACE, methodName);
        this.context = context;
        this.serverPath = serverPath;
        this.id = id;
        if (dialog)
            this.dialog = (String) context.getResources().getText(R.string.loading);
    }

    /**
     * 异步方式读取JSON数据
     */
    public void SyncGet(HashMap<String, Object> property) {
        // Key is put into the caller's map too. rpc keeps its properties across calls, so each
        // instance is meant for a single request.
        property.put("Key", Key);
        for (Map.Entry<String, Object> item : property.entrySet()) {
            rpc.addProperty(item.getKey(), item.getValue());
        }
        getThread = new Thread(getRunnable);
        getThread.start();
    }

    public void SyncGetReturnByThread(HashMap<String, Object> property) {
        // Same as SyncGet, but listeners are called on the worker thread, so they must not touch
        // views directly.
        returnByThread = true;
        property.put("Key", Key);
        for (Map.Entry<String, Object> item : property.entrySet()) {
            rpc.addProperty(item.getKey(), item.getValue());
        }
        getThread = new Thread(getRunnable);
        getThread.start();
    }

    /**
     * 处理异步方式读取JSON数据线程
     */
    private Runnable getRunnable = new Runnable() {
        public void run() {
            // Gives the worker thread a Looper; the handlers used below belong to the constructing
            // thread, so their messages run there.
            Looper.prepare();
            if (dialog != null)
                loadingDialogHandler.sendEmptyMessage(0);
            // Blocks this worker thread for the whole network call.
            result = Get();
            // Posting to mhandler makes listeners run on the creating thread after result has been
            // written.
            if (!returnByThread)
                mhandler.sendEmptyMessage(0);
            else
                notifyGet(methodName, id, result);
            // The dismiss is posted after delivery, so the listener runs before the dialog closes
            // on either path.
            if (dialog != null)
                loadingDialogDismissHandler.sendEmptyMessage(0);
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    };

    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that
     * constructs this object, and that thread needs one.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                notifyGet(methodName, id, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 获取WebService内容方法
     */
    private String Get() {
        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        envelope.bodyOut = rpc;
        // dotNet makes ksoap2 encode parameters in the form an ASP.NET service expects.
        envelope.dotNet = true;

        envelope.setOutputSoapObject(rpc); // 等价于envelope.bodyOut = rpc;
        // Registers base64 marshalling so that byte[] parameters can be serialised.
        new MarshalBase64().register(envelope);

        HttpTransportSE ht = new HttpTransportSE(serverPath);
        ht.debug = true;
        try {
            // 请求体含Key等敏感参数，只记录方法名
            Log.i("WebService.Get", methodName);
            ht.call(NAMESPACE + methodName, envelope);

            // Any exception here, including a failed cast or a missing Result property, goes to
            // the catch and yields null.
            SoapObject result = (SoapObject) envelope.bodyIn;
            Log.i("WebService.Get", result.toString());
            // Example: method GetNewWarn reads property GetNewWarnResult and returns its string
            // form, which listeners parse as JSON.
            return result.getProperty(methodName + "Result").toString();
        } catch (Exception e) {
            // Only posts the toast message; the toast appears only when a dialog text was set.
            loadingErrorHandler.sendEmptyMessage(0);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 加载动画dialog
     */
    private Handler loadingDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // Keeps the dialog reference so that the dismiss handler can close it.
                loadingProgressDialog = createLoadingDialog(context, dialog);
                loadingProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 关闭加载动画dialog
     */
    private Handler loadingDialogDismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // The null check covers the case where creating the dialog failed.
                if (loadingProgressDialog != null)
                    loadingProgressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Handler loadingErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                if (dialog != null)
                    Toast.makeText(context, R.string.waring_internet_error, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void addWebServiceListener(WebServiceListener target) {
        WebServiceRepositorylock.lock();
        try {
            WebServiceRepository.addElement(target);
        } finally {
            WebServiceRepositorylock.unlock();
        }
    }

    public void removeWebServiceListener(WebServiceListener target) {
        WebServiceRepositorylock.lock();
        try {
            WebServiceRepository.remove(target);
        } finally {
            WebServiceRepositorylock.unlock();
        }
    }

    /**
     * Calls each listener in insertion order on the current thread; an exception from one listener
     * is caught and skips the listeners after it.
     */
    public void notifyGet(String name, int id, String result) {
        Enumeration<WebServiceListener> _enumeration;

        try {
            WebServiceListener target;


            _enumeration = WebServiceRepository.elements();
            while (_enumeration.hasMoreElements()) {
                target = _enumeration.nextElement();
                target.onWebServiceReceive(name, id, result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 得到自定义的progressDialog
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent; only the dialog_view layout inside it becomes the dialog's
        // content below.
        View v = inflater.inflate(R.layout.progressdialog, null);

        LinearLayout layout = v.findViewById(R.id.dialog_view);
        ImageView loadingImage = v.findViewById(R.id.img);
        TextView tipTextView = v.findViewById(R.id.tipTextView);
        // 加载动画
        // 使用ImageView显示动画
        Animation loadingAnimation = AnimationUtils
                .loadAnimation(context, R.anim.progressdialog);

        loadingImage.startAnimation(loadingAnimation);
        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
        // Nor can it be closed by touching outside it; only the dismiss handler closes it.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // The content fills the dialog window, whose look comes from the loading_dialog style.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        return loadingDialog;

    }
}
