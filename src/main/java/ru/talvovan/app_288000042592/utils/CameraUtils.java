/*
 * Manages temporary JPEG files under the app's external Pictures directory and launches camera and
 * gallery pickers. For a camera launch, a file is created in request_shared, its path is stored in
 * photoPaths under the request code, and a FileProvider URI for it is passed as EXTRA_OUTPUT;
 * getPathForRequest later returns that path for the same code. Shared bitmaps go to
 * temporary_shared and chooser images to temporary_chooser. The clear methods delete the plain
 * files in these folders. resolveMimeType tries the resolver, then the bitmap header, then the
 * file extension, then a default.
 */
package ru.talvovan.app_288000042592.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import text.StringUtils;

import app.marks.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import util.Logger;
import helpers.Utils;

import ru.talvovan.app_288000042592.ApplicationCustom;
import ru.talvovan.app_288000042592.BaseActivity;

public class CameraUtils {

     /**
      * Holds one path per request code, and a later file for the same code replaces the earlier
      * entry. Both openCamera methods use code 12, so only the most recent camera file is
      * remembered.
      */
     private static HashMap<Integer, String> photoPaths = new HashMap<>();

     public static void clearChooserDirectory() {
          clearDirectory("temporary_chooser");
     }

     /**
      * Deletes only the plain files directly inside Pictures/<dir>; subfolders and their contents
      * stay. An empty or null name, or a folder that does not exist, returns without doing
      * anything.
      */
     public static void clearDirectory(String dir) {
          if(StringUtils.isEmpty(dir)) {
               return;
          }

          try {
               Context context = ApplicationCustom.getAppContext();
               if(context != null) {
                    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File tmpDir = new File(storageDir, dir);
                    if(!tmpDir.exists()) {
                         return;
                    }

                    // Paths are collected first and deleted in a second pass, so the listing is
                    // complete before any file is removed.
                    ArrayList<String> paths = new ArrayList<>();
                    File[] files = tmpDir.listFiles();
                    for(File file : files) {
                         if(file.exists() && !file.isDirectory()) {
                              paths.add(file.getAbsolutePath());
                         }
                    }

                    // Each path is checked again before deletion, and the result of delete is not
                    // checked.
                    for(int i=0; i<paths.size(); i++) {
                         String path = paths.get(i);
                         File file = new File(path);
                         if(file.exists()) {
                              file.delete();
                         }
                    }
               }
          } catch(Exception e) {
               Logger.logException(e);
               Logger.error("SHAREIMG", "!!! clearDirectory except", e);
          }
     }

     public static void clearSharedDirectory() {
          clearDirectory("temporary_shared");
     }

     /**
      * Each step catches its own exceptions, so a failure while clearing one folder still lets the
      * later folders be cleared.
      */
     public static void clearAllTempFiles() {
          // (1) request images
          clearTempRequestImages();
          // (2) shared
          clearSharedDirectory();
          // (3) chooser
          clearChooserDirectory();
     }

     /**
      * Removes two sets: files in the Pictures root whose names start with "file_", and every
      * plain file in request_shared.
      */
     public static void clearTempRequestImages() {
          try {
               Context context = ApplicationCustom.getAppContext();
               if(context != null) {
                    // (1) files in the pictures directory
                    ArrayList<String> paths = new ArrayList<>();
                    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File[] files = storageDir.listFiles();
                    for (File file : files) {
                         // The prefix filter leaves other files in the Pictures root alone.
                         if (file.exists() && !file.isDirectory() && file.getName().startsWith("file_")) {
                              paths.add(file.getAbsolutePath());
                         }
                    }
                    // (2) files in request_shared
                    File dir = new File(storageDir, "request_shared");
                    // request_shared exists only after a camera file has been created. If it is
                    // missing, only the root matches are deleted.
                    if(dir.exists()) {
                         File[] reqFiles = dir.listFiles();
                         for (File file : reqFiles) {
                              if (file.exists() && !file.isDirectory()) {
                                   paths.add(file.getAbsolutePath());
                              }
                         }
                    }

                    // (3) delete collected files
                    for(int i=0; i<paths.size(); i++) {
                         String path = paths.get(i);
                         File file = new File(path);
                         if(file.exists()) {
                              file.delete();
                         }
                    }
               }
          } catch(Exception e) {
               Logger.logException(e);
               Logger.error("SHAREIMG", "!!! clearTempRequestImgsDirectory except", e);
          }
     }

     /**
      * The name is built from the code and the clock, and createTempFile inserts random digits
      * before ".jpg". For example, code 12 at 5000 ms gives "file_12_5000<digits>.jpg". The method
      * returns null when there is no context or creation fails, and photoPaths is then left
      * unchanged.
      */
     public static File createImageFileForRequest(int requestCode) {
          File image = null;

          Context context = ApplicationCustom.getAppContext();
          if(context != null) {
               // Create an image file name
               String timeStamp = String.format("file_%d_%d", requestCode, System.currentTimeMillis());
               File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
               storageDir = new File(storageDir, "request_shared");
               // The result of mkdirs is ignored. If the folder cannot be made, createTempFile
               // throws, and the catch returns null without logging.
               storageDir.mkdirs();
               try {
                    image = File.createTempFile(
                            timeStamp,  /* prefix */
                            ".jpg",         /* suffix */
                            storageDir      /* directory */
                    );

                    // Remember the path for the request code
                    photoPaths.put(requestCode, image.getAbsolutePath());

               } catch (Exception ignore) {
                    image = null;
               }

          }

          return image;
     }

     /**
      * Unlike the request variant, the path is not stored, and failures are logged. A null context
      * surfaces as an exception here, and the method returns null.
      */
     public static File createImageFileForChooser() {
          File image = null;

          Context context = ApplicationCustom.getAppContext();
          try {
               // Create an image file name
               String timeStamp = String.format("tmp_chooser_img_%d", System.currentTimeMillis());
               File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
               storageDir = new File(storageDir, "temporary_chooser");
               storageDir.mkdirs();
               image = File.createTempFile(
                       timeStamp,  /* prefix */
                       ".jpg",         /* suffix */
                       storageDir      /* directory */
               );

          } catch (Exception e) {
               Logger.logException(e);
               Logger.error("CHOOSERIMG", "!!! createImageFileForChooser except", e);
          }

          return image;
     }


     /**
      * Writes the bitmap as a JPEG into temporary_shared. Returns null when the context or bitmap
      * is null or any step throws. A file created before a failure stays on disk until
      * clearSharedDirectory removes it.
      */
     public static File createTempFileFromBitmap(Bitmap bitmap) {
          File image = null;
          Context context = ApplicationCustom.getAppContext();

          if(context != null && bitmap != null) {
               try {
                    // Create an image file name
                    String tmpName = String.format("tmp_share_img_%d", System.currentTimeMillis());
                    File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    storageDir = new File(storageDir, "temporary_shared");
                    storageDir.mkdirs();

                    image = File.createTempFile(
                            tmpName,   // prefix
                            ".jpg",     // suffix
                            storageDir  // directory
                    );
                    FileOutputStream out = new FileOutputStream(image);
                    try {
                         // Quality 100 is the highest JPEG quality that compress accepts.
                         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                         out.flush();
                         out.close();
                    } finally {
                         out.close();
                    }


               } catch (Exception e) {
                    image = null;
                    Logger.logException(e);
                    Logger.error("SHAREIMG", "!!! createTempFileFromBitmapForSharing except", e);
               }
          }

          return image;
     }

     /**
      * Returns null for a code that never went through createImageFileForRequest. The entry is not
      * removed on read, so repeated calls return the same path.
      */
     public static String getPathForRequest(int requestCode) {
          return photoPaths.get(requestCode);
     }

     /**
      * The authority is the package name plus ".android.fileprovider", and FileProvider accepts it
      * only if a provider with that authority is declared for the app. Any failure is logged and
      * yields null.
      */
     public static Uri getUriForFile(File file) {
          Uri photoURI = null;

          if(file == null) {
               return null;
          }

          try {
               Context context = ApplicationCustom.getAppContext();
               photoURI = FileProvider.getUriForFile(context, String.format("%s.android.fileprovider", context.getPackageName()), file);
          } catch (Exception e) {
               Logger.logException(e);
          }

          return photoURI;
     }


	/**
	 * Пытается получить mime-type для uri
	 */
	public static String resolveMimeType(Uri uri, ContentResolver resolver, String defValue) {
		String type = null;
		if(uri == null) {
			Utils.log("MIME", "no uri");
			// A null uri returns null straight away, not defValue.
			return null;
		}
		Utils.log("MIME", String.format("get type for uri=\"%s\"", uri.toString()));

		// (1) content resolver
		if(resolver != null && uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
			try {
				// Only content URIs are asked through the resolver.
				type = resolver.getType(uri);
				Utils.log("MIME", "content mime=" + StringUtils.orDefault(type, "(null)"));
			} catch(Exception e) {
				Utils.log("MIME", "content mime !!! except" + " -> " + e.getMessage());
			}
		}

		// (2) bitmap factory
		if(type == null) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decoding only the bounds reads the image header and fills outMimeType without
				// loading pixels.
				opts.inJustDecodeBounds = true;

				// content, file and android.resource URIs are streamed through the resolver. Other
				// schemes, a missing scheme or a null resolver fall back to decoding uri.getPath()
				// as a file path.
				if(resolver != null && uri.getScheme() != null && (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ||
					uri.getScheme().equals(ContentResolver.SCHEME_FILE) || uri.getScheme().equals("android.resource"))) {
					InputStream stream = resolver.openInputStream(uri);
					try {
						BitmapFactory.decodeStream(stream, null, opts);
					} finally {
						stream.close();
					}
				} else {
					BitmapFactory.decodeFile(uri.getPath(), opts);
				}
				// outMimeType stays null when the data is not a recognised image, and the
				// extension step then runs.
				type = opts.outMimeType;
				Utils.log("MIME", "bitmapfactory mime=" + StringUtils.orDefault(type, "(null)"));
			} catch(Exception e) {
				Utils.log("MIME", "bitmapfactory mime !!! except" + " -> " + e.getMessage());
			}
		}

		// (3) по расширению файла
		if(type == null) {
			// For example, a uri ending in "photo.JPG" gives the extension "JPG", which is looked
			// up as "jpg".
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			if (extension != null)
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
			Utils.log("MIME", extension != null ? "extension mime=" + StringUtils.orDefault(type, "(null)") : "extension mime extension=null");
		}

		// (4) def value
		if(type == null) {
			// defValue may itself be null, in which case null is returned.
			type = defValue;
			Utils.log("MIME", "no mime => defValue=" + StringUtils.orDefault(defValue, "(null)"));
		}

		return type;
	}

	/**
	 * Открывает камеру из фрагмента
	 */
	public static void openCameraFragment(BaseFragment fragment, String logTag, String opName) {
		if(fragment == null) {
			return;
		}
		logTag = StringUtils.orDefault(logTag, "no_tag");

		Logger.trace(logTag, "before openCamera");
		opName = StringUtils.orDefault(opName, "Фрагмент");

		// The fixed code 12 is the key that getPathForRequest(12) uses to find the captured photo.
		int requestCode = 12;
		File photoFile = createImageFileForRequest(requestCode);
		if (photoFile == null) {
			Logger.warn(logTag, "! openCamera failed - no file!");
			Toast.makeText(fragment.getMainActivity(), "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
		} else {
			Uri photoURI = CameraUtils.getUriForFile(photoFile);
			if (photoURI != null) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// on API 30+ the resolveActivity check is skipped
				boolean isAndroidR = Utils.isSdkAtLeast(30);
				// The flag ends up true either when isSdkAtLeast(30) holds or when some activity
				// resolves the capture intent. It therefore means "try to launch".
				if(!isAndroidR) {
					if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
						isAndroidR = true;
					}
				}

				if (isAndroidR) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					try {
						// An exception while starting the camera is shown as a toast instead of
						// being propagated.
						BaseActivity.startActivityForResultFromFragment(fragment, takePictureIntent, requestCode, "cu:openCamera>fragm");
					} catch (Exception e) {
						Logger.warn(logTag, "! openCamera failed !");
						Toast.makeText(fragment.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
					}
				} else {
					Logger.warn(logTag, "! openCamera failed !");
					Toast.makeText(fragment.getMainActivity(), "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
				}
			} else {
				Logger.warn(logTag, "! openCamera failed - no uri for file!");
				Toast.makeText(fragment.getMainActivity(), "Не удалось получить ссылку на изображение", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Mirrors openCameraFragment, but it resolves the intent and starts the camera from the
	 * activity itself.
	 */
	public static void openCameraActivity(BaseActivity activity, String logTag, String opName) {
		if(activity == null) {
			return;
		}
		logTag = StringUtils.orDefault(logTag, "no_tag");

		Logger.trace(logTag, "before openCamera");
		opName = StringUtils.orDefault(opName, "Фрагмент");

		int requestCode = 12;
		File photoFile = createImageFileForRequest(requestCode);
		if (photoFile == null) {
			Logger.warn(logTag, "! openCamera failed - no file!");
			Toast.makeText(activity, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
		} else {
			Uri photoURI = CameraUtils.getUriForFile(photoFile);
			if (photoURI != null) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// on API 30+ the resolveActivity check is skipped
				boolean isAndroidR = Utils.isSdkAtLeast(30);
				if(!isAndroidR) {
					if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
						isAndroidR = true;
					}
				}

				if (isAndroidR) {
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
					try {
						BaseActivity.startActivityForResultFromActivity(activity, takePictureIntent, requestCode, "cu:openCamera>act");
					} catch (Exception e) {
						Logger.warn(logTag, "! openCamera failed !");
						Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
					}
				} else {
					Logger.warn(logTag, "! openCamera failed !");
					Toast.makeText(activity, "Не удалось открыть камеру", Toast.LENGTH_LONG).show();
				}
			} else {
				Logger.warn(logTag, "! openCamera failed - no uri for file!");
				Toast.makeText(activity, "Не удалось получить ссылку на изображение", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Открывает галерею из фрагмента
	 */
	public static void openGalleryFragment(BaseFragment fragment, short requestCode, String logTag) {
		if(fragment == null) {
			return;
		}
		logTag = StringUtils.orDefault(logTag, "no_tag");
		Logger.trace(logTag, "before openGallery");

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		// Allow multiple files to be selected
		if (Utils.isSdkAtLeast(18)) {
			// Here multiple selection is always requested when isSdkAtLeast(18) holds. The
			// activity variant makes this optional.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		// The short requestCode is widened to int for the call.
		BaseActivity.startActivityForResultFromFragment(fragment, intent, requestCode, "cu:openGallery_fragm");
	}

	public static void openGalleryActivity(BaseActivity activity, int requestCode, String logTag) {
		// Multiple selection is always requested by this entry point.
		openGalleryActivityWithOptions(activity, requestCode, logTag, true);
	}

	public static void openGalleryActivityWithOptions(BaseActivity activity, int requestCode, String logTag, boolean allowMultiselect) {
		// Picks images from external media. Multiple selection is requested from API 18 when allowMultiselect is set.
		if(activity == null) {
			return;
		}
		logTag = StringUtils.orDefault(logTag, "no_tag");
		Logger.trace(logTag, "before openGallery");

		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

		// Allow multiple files to be selected
		if (allowMultiselect && Utils.isSdkAtLeast(18)) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}

		BaseActivity.startActivityForResultFromActivity(activity, intent, requestCode, "cu:openGallery_act");
	}

	/**
	 * Answers its own query for orientation; every other query goes to FileProvider.
	 */
	static public class CustomFileProvider extends FileProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// на запрос одной лишь ориентации отвечаем нулевым значением
			if (projection != null && projection.length == 1 && "orientation".equals(projection[0])) {
				final MatrixCursor cursor = new MatrixCursor(projection, 1);
				// The single row holds the value 0, so the file is never opened for this query.
				cursor.addRow(new Integer[]{0});
				return cursor;
			}
			return super.query(uri, projection, selection, selectionArgs, sortOrder);
		}
	}
}
