/*
 * Loads images in three tiers: a map of soft references in memory, then a file named key plus type
 * under /sdcard/eyoukmobile, then an HTTP download. fetchImage answers a memory hit at once and
 * returns the drawable. Otherwise it returns null, and a pool task either reads the file or starts
 * a thread that downloads, downsamples, caches and saves the image. Those later results reach the
 * callback through a Handler built on the calling thread, so that thread needs a Looper.
 */
package com.tellavio.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tellavio.mobile.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncImageLoader {
	
	/**
	 * Runs at most 3 threads, because with an unbounded queue ThreadPoolExecutor starts threads
	 * beyond the core size only when the queue rejects a task. The maximum of 15 and the
	 * 180-second keep-alive therefore have no effect.
	 */
	private ThreadPoolExecutor threadPool;

	/**
	 * Soft references let the garbage collector drop drawables under memory pressure. A cleared
	 * entry stays in the map and counts as a miss, which sends the lookup back to disk.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;

	private BlockingQueue<Runnable> taskQueue;
	

	private Context context;

	public AsyncImageLoader(Context context) {
		this.context = context;
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		taskQueue = new LinkedBlockingQueue<Runnable>();
		threadPool = new ThreadPoolExecutor(3, 15, 180, TimeUnit.SECONDS,
				taskQueue);

	}

	public Drawable loadImage(final int position, final String key,
			final String imageUrl, final String type, final Callback callback,
			final boolean SyncOrASync) {					
		Log.i("loadImage", imageUrl);
		if (SyncOrASync) {			
			return fetchImage(position, key, imageUrl,type, callback);
		} else {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Drawable drawable=context.getResources().getDrawable(R.drawable.ic_launcher);
					callback.onImageLoaded(drawable, position);
				}
			};
		}
		return null;
	}

	/**
	 * On a miss the callback fires later, on the calling thread. An existing file that fails to
	 * decode is cached and delivered as null, while a failed download delivers nothing.
	 */
	public Drawable fetchImage(final int position, final String key,
			final String url,final String type, final Callback callback) {
		// 1、查询缓存
		if (imageCache.containsKey(key)) {
			SoftReference<Drawable> softReference = imageCache.get(key);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				callback.onImageLoaded(drawable, position);
				return drawable;
			}
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Drawable drawable = (Drawable) msg.obj;
				callback.onImageLoaded(drawable, position);
			}
		};
		// 2、查询SD目录
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				// This path matches the save path below, so an image downloaded earlier is read
				// from here without network access.
				String fileName = "/sdcard/eyoukmobile/" + key + type;
				File file = new File(fileName);
				if (file.exists()) {
					try {
						Drawable drawable = Drawable.createFromPath(fileName);
						imageCache.put(key, new SoftReference<Drawable>(
								drawable));
						handler.obtainMessage(0, drawable).sendToTarget();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {

					new Thread() {
						@Override
						public void run() {
							HttpResponse response = getHttpResponse(url);
							int length = 0;
							if (response != null) {
								try {
									// A missing or non-numeric Content-Length throws and leaves
									// length at 0, which skips downsampling.
									length = Integer.parseInt(response
											.getFirstHeader("Content-Length")
											.getValue());
								} catch (Exception e) {
									length = 0;
								}
								InputStream is = null;
								try {
									is = response.getEntity().getContent();										
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (is != null) {
									Bitmap bm = null;
									BitmapFactory.Options options = new BitmapFactory.Options();
									int inSampleSize = 1;
									// Each halving that stays above 100000 adds one to k, and the
									// sample size is k+2. For 450000 bytes, 225000 and 112500
									// count and 56250 stops the loop, giving 4; 150000 bytes gives
									// 2. Bodies of up to 100000 bytes decode at full size.
									if (length != 0 && length > 100000) {
										int k = 0;

										for (int i = 0; i < 100; i++) {

											if ((length = length / 2) > 100000)
												k = k + 1;
											else
												break;

										}
										inSampleSize =  (k+2);
																				
									}

									// BitmapFactory rounds the sample size down to a power of two,
									// so 3 acts as 2, and width and height are each divided by it.
									options.inSampleSize = inSampleSize;
											
									bm = BitmapFactory.decodeStream(is, null,	options);																
									if (bm != null) {
										
										// The bitmap is re-encoded as JPEG only to log its size.
										// The int division runs before the cast, so 1500 bytes
										// logs as 1.0.
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										Log.i("ByteArrayOutputStream", "-------"+inSampleSize+"-------");
										bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
										byte[] byteArray = baos.toByteArray();
										double length_ = (double) (byteArray.length /1024);
										Log.i("ByteArrayOutputStream", length_+ "");
										
										Drawable dr = new BitmapDrawable(bm);
										
										if (dr != null) {
											imageCache
													.put(key,
															new SoftReference<Drawable>(															
																	dr));
											// The image is delivered before it is saved, so
											// display does not wait on storage and a failed save
											// does not affect it.
											handler.obtainMessage(0, dr)
													.sendToTarget();
											try {
												String savePath = "/sdcard/eyoukmobile/" + key + type;
												// Types ending in .png are saved as PNG, and every
												// other type is written as JPEG at quality 100.
												if(type.endsWith(".png")){										
													savePng(bm,savePath);
												}else{	
													saveJpeg(bm,savePath);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}

						// If the directory is missing, it is created along with an empty .nomedia
						// file, which keeps the media scanner out, and nothing else is written.
						// The bitmap is saved only when the directory already exists, and mkdir
						// creates a single level.
						private void saveJpeg(Bitmap bm, String fileName) throws IOException,
								FileNotFoundException {
							File dirFile = new File("/sdcard/eyoukmobile");
							File nomediaFile = new File("/sdcard/eyoukmobile/.nomedia");
							if (!dirFile.exists()) {
								dirFile.mkdir();
								if (!nomediaFile.exists()) {
									nomediaFile.createNewFile();
								}
							} else {
								File myCaptureFile = new File(fileName);
								myCaptureFile.createNewFile();
								FileOutputStream fos = new FileOutputStream(myCaptureFile);

								bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
								fos.close();																						
							}
						}
						private void savePng(Bitmap bm, String fileName) throws IOException,
						FileNotFoundException {
							File dirFile = new File("/sdcard/eyoukmobile");
						File nomediaFile = new File("/sdcard/eyoukmobile/.nomedia");
						if (!dirFile.exists()) {
							dirFile.mkdir();
							if (!nomediaFile.exists()) {
								nomediaFile.createNewFile();
								}
							} else {
								File myCaptureFile = new File(fileName);
								myCaptureFile.createNewFile();
								FileOutputStream fos = new FileOutputStream(myCaptureFile);

								bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
								fos.flush();
								fos.close();															
							}
						}

					}.start();
				}
			}
		});
		return null;
	}

	public interface Callback {
		public void onImageLoaded(Drawable drawable, int position);
	}

	/**
	 * 获取服务端响应
	 */
	public static HttpResponse getHttpResponse(String url) {
		// Returns the response whatever its status, or null if execute throws. On 200 the
		// Content-Length is logged; if that header is missing, the throw is caught inside the try
		// and the response assigned earlier is still returned.
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxyhost = new HttpHost("", 80);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxyhost);
			}
			HttpGet get = new HttpGet(url);
			response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				Header firstHeader = response.getFirstHeader("Content-Length");
				String text = firstHeader.getValue();
				Log.i("Headers", text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns the content stream only for status 200; any other status or an exception gives null.
	 * Closing the stream is left to the caller.
	 */
	public static InputStream openStream(String url) {
		InputStream is = null;
		HttpClient client = new DefaultHttpClient();
		try {
			if (APNManage.getNetworkType() == 1) {
				HttpHost proxyhost = new HttpHost("", 80);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						proxyhost);
			}
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == 200) {
				is = response.getEntity().getContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is;
	}
}
