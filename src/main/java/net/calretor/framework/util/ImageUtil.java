/*
 * Loads, scales and registers images. An instance holds an Activity for display density and for
 * its content resolver, and keeps the last decoded bitmap in _bitmap. resize(Uri, float, float)
 * decodes and stores that bitmap, and the other two resize methods scale it, so calling either of
 * them before a load throws NullPointerException. The static methods decode downsampled RGB_565
 * bitmaps from a URL or a file path, map a file path to its MediaStore content URI, and insert a
 * MediaStore row for a file. Both MediaStore methods pick the external table when storage is
 * mounted and the internal one otherwise.
 */
package net.calretor.framework.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageUtil {
    private BitmapDrawable mBitmapDrawable;
    private Activity _activity = null;
    private Bitmap _bitmap;
 
    /**
     * コンストラクタ
     */
    public ImageUtil(Activity activity) {
        _activity = activity;
    }
     
    /**
     * dpからpixcelへ変換
     * @param dips
     * @return pixcel
     */
    public float convertDipsToPixcels(float dips) {
        // Any failure leaves 0; otherwise the result is dips times the display density, so 48dp at
        // density 2.0 gives 96px.
        float pixcels = 0;
        try
        {
	        DisplayMetrics mMetrics = new DisplayMetrics();
	     
	        _activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
	        float scaleDensity = mMetrics.density;
	        pixcels = dips * scaleDensity; 
        }catch(Exception e){}
        
        return pixcels;
    }
    
    /**
     * リサイズ
     * @return bitmap
     */
    public Bitmap resize(Uri uri,float dipsWidth,float dipsHeight) {
    	try {
			InputStream is = _activity.getContentResolver().openInputStream(uri);

			// A failed decode stores and returns null. If the stream cannot be opened, _bitmap
			// keeps its earlier value and that value is returned.
			_bitmap = BitmapFactory.decodeStream(is);
			
			is.close();
			
			if (_bitmap != null)
				_bitmap = resize(dipsWidth,dipsHeight);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _bitmap;
    }
     
    /**
     * リサイズ
     * @return resized bitmap
     */
    public Bitmap resize(float dipsWidth,float dipsHeight) {
        float resizeWidth = convertDipsToPixcels(dipsWidth);
        float resizeHeight = convertDipsToPixcels(dipsHeight);
         
        float resizeScaleWidth = 1;
        float resizeScaleHeight = 1;
 
        Matrix matrix = new Matrix();
         
        // Each axis is only shrunk and is scaled on its own, so the aspect ratio can change. An
        // 800x600 bitmap with a 200x200px target gets factors 0.25 and 0.333 and becomes 200x200.
        if( _bitmap.getWidth() > resizeWidth )  resizeScaleWidth = resizeWidth / _bitmap.getWidth();
        if( _bitmap.getHeight() > resizeHeight ) resizeScaleHeight = resizeHeight / _bitmap.getHeight();
         
        matrix.postScale(resizeScaleWidth, resizeScaleHeight);
         
        // Filtering smooths the scaled pixels; _bitmap itself is left untouched by this method.
        Bitmap resizeBitmap = Bitmap.createBitmap(_bitmap, 0, 0, 
                _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
         
        mBitmapDrawable = new BitmapDrawable( resizeBitmap );
        return mBitmapDrawable.getBitmap();
    }

    /**
     * リサイズ
     * @return resized bitmap
     */
    public Bitmap resize(float size) {
        // One factor for both axes: 0.5 halves the width and height, and a factor above 1
        // enlarges.
        float resizeScaleWidth = size;
        float resizeScaleHeight = size;
 
        Matrix matrix = new Matrix();
         
        matrix.postScale(resizeScaleWidth, resizeScaleHeight);
         
        Bitmap resizeBitmap = Bitmap.createBitmap(_bitmap, 0, 0, 
                _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
         
        mBitmapDrawable = new BitmapDrawable( resizeBitmap );
        return mBitmapDrawable.getBitmap();
    }
    
	public static Bitmap resizeFromUrl(String url,int scale,boolean cacheOome)
	{
		Bitmap bmp = null;
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// The decoder subsamples by this factor, so 4 yields a quarter of each dimension and a
			// sixteenth of the pixels; RGB_565 stores two bytes per pixel.
			options.inSampleSize = scale;
			
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			
			InputStream is = new URL(url).openStream(); 
			try {
				bmp = BitmapFactory.decodeStream(is, null, options);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				is.close();
			}
		}
		catch(OutOfMemoryError oome)
		{
			oome.printStackTrace();
			// With cacheOome true the error is swallowed and null is returned, while false
			// rethrows it; other exceptions also return null.
			if(!cacheOome)
				throw oome;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return bmp;
	}
	
	public static Bitmap resizeFromSd(String path,int scale)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		options.inSampleSize = scale;
		
		options.inPurgeable = true;
		
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}
	
	/**
	 * コンテントURIを取得する
	 * @param context
	 * @param path
	 * @return
	 */
	public static Uri getContentUri(Context context,String path)
	{
		Uri uri = null;
		Uri storageUri;
		//マウント状態かチェック
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    storageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else{
		    storageUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		}
		
		//ファイル
	    Cursor c = context.getContentResolver().query(storageUri, null, MediaStore.MediaColumns.DATA + " = ?", new String[] { path }, null);
	    if (c != null && c.getCount() != 0) {
	        c.moveToFirst();
	        int fieldIndex = c.getColumnIndex(MediaStore.MediaColumns._ID);
	        Long id = c.getLong(fieldIndex);
	        
	        String conUri = "content://media"+storageUri.getPath()+"/"+id;
	        uri = Uri.parse(conUri);
	    }
	    if (c != null)
	        c.close();
	    return uri;
	}
     
	/**
	 * カメラなどで撮影された画像をContentResolverへ登録する
	 */
	public static void addContentResolver(Context context,File f)
	{
		ContentValues values = new ContentValues();
	    ContentResolver contentResolver = context.getContentResolver();
	    // The MIME type is set to image/png for every file.
	    values.put( MediaStore.Images.Media.MIME_TYPE, "image/png" );
	    // DATE_MODIFIED is in seconds since the epoch, hence the division by 1000.
	    values.put( MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis()/1000 );
	    values.put( MediaStore.Images.ImageColumns.SIZE, f.length());
	    values.put( MediaStore.Images.ImageColumns.TITLE, f.getName());
	    values.put( MediaStore.Images.ImageColumns.DATA, f.getPath());
		
	    // Uses the same mounted check as getContentUri, so a later lookup of this path queries the
	    // table the row went into.
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    }
	    else{
	        contentResolver.insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
	    }
	}
}
