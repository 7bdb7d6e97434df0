/*
 * Runs a caller-supplied job off the UI thread through AsyncTask, and can show a centered,
 * animated wait dialog while the job runs. run starts a new Task. onPreExecute shows the dialog
 * when a layout id was given, and doInBackground calls the listener on a worker thread.
 * onPostExecute then passes the Boolean result to the listener on the UI thread and dismisses the
 * dialog.
 */
package net.calretor.framework.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class AsyncUtil{
	AsyncListener _listener = null;
	Context _context = null;
	
	String _waitMsg = "";
	/**
	 * -1 means unset, but only _layoutRid is checked, so when a layout is given the image id must
	 * name an ImageView in that layout and the background id must name a drawable.
	 */
	int _imgLoadingRid = -1;
	int _layoutRid = -1;
	int _windowBgRid = -1;
	
	public AsyncUtil(Context context,AsyncListener listener,int imgLoadingRid,int layoutRid, int windowBgRid) {
		_listener = listener;
    	_context = context;
    	_imgLoadingRid = imgLoadingRid;
    	_layoutRid = layoutRid;
    	_windowBgRid = windowBgRid;
	}
	
	/**
	 * Each call makes a new Task because an AsyncTask can execute only once; call this from the UI
	 * thread.
	 */
	public void run()
	{
        Task task = new Task();
        task.execute();
	}
	
	private class Task extends AsyncTask<Void, Void, Boolean>
    {
		Dialog dlg = null;
		
        @Override
        protected void onPreExecute() 
        {
        	//非同期タスク実行前処理
        	if(_layoutRid != -1)
        		startWaitDialog();
        }
        
        private void startWaitDialog()
        {
            if (dlg != null)
                dlg.dismiss();
            
            dlg = new Dialog(_context);
           
            dlg.setContentView(_layoutRid);
           
            dlg.getWindow().setBackgroundDrawableResource(_windowBgRid);
            // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
            dlg.getWindow().setFlags(0,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            
            WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
            wmlp.gravity = Gravity.CENTER;
            wmlp.format = PixelFormat.TRANSLUCENT;
            dlg.getWindow().setAttributes(wmlp);
            
            // Cancelling with back only hides the dialog; the job keeps running and the listener
            // still receives its result.
            dlg.setCancelable(true);
            
            // アニメーションさせるImageView
            ImageView img = (ImageView)dlg.findViewById(_imgLoadingRid);
            
            // アニメーションの定義
            AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);
            alpha.setDuration(500); // アニメーションの時間を 500ms に
            // The rotation turns about the image center once every 400ms, and the scale grows from
            // zero about the same center over 300ms.
            RotateAnimation rotate = new RotateAnimation(0.0f,360.f,
                             Animation.RELATIVE_TO_SELF, 0.5f,
                             Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(400);
            rotate.setInterpolator(new LinearInterpolator()); // アニメーションを等速に
            ScaleAnimation scale = new ScaleAnimation(0.0f,1.0f,0.0f,1.0f,
                             Animation.RELATIVE_TO_SELF, 0.5f,
                             Animation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(300);
            // If _imgLoadingRid is not in the layout, img is null and starting the animation
            // throws NullPointerException.
            AnimationSet setAnimation = new AnimationSet(true);
            setAnimation.addAnimation(alpha);
            setAnimation.addAnimation(rotate);
            setAnimation.addAnimation(scale);
            
            // アニメーション開始
            img.startAnimation(setAnimation);
            
            dlg.show();
        }
        
        /**
         * もどりのdoInBackgroundが引数
         * @param params
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs on the worker thread, so the listener must not touch views here.
            return _listener.doInBackground();
        }
       
        /**
         * このメソッド自身もonpreexecuteと同じように、UIスレッドで動くから
         * アラートダイアログを出すみたいな処理もできます。
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
        	// The listener runs while the dialog is still showing, and the dismissal comes after
        	// it.
        	_listener.onPostExecute(result);

        	if(dlg != null)
        		dlg.dismiss();
        	dlg = null;
        }
    }
}
