package coldfusion.vfs.s3;

import coldfusion.server.StoreService;
import coldfusion.store.S3StoreService;
import coldfusion.util.MimeTypeUtils;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileContent;
import org.jets3t.service.S3Service;
import org.jets3t.service.ServiceException;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.utils.MultipartUtils;
import org.jets3t.service.utils.ServiceUtils;

public class S3FileUploadUtil {

	/**
	 * Keys dropped from a source object's metadata map before it is applied to the copy, so values
	 * describing the source are not set on the destination.
	 */
	private final static String[] ignoreKeys = {"Date", "date", "ETag", "etag", "content_language", "content_length", "id-2", "last_modified", "owner", "request-id"};

	/**
	 * Threshold in whole megabytes. Larger files go through the multipart uploader.
	 */
	public static int SIMPLE_UPLOADER_MAX_FILE_SIZE = 5;

	public static void copyFile(String source , VFile dest) throws IOException {
		File dataFile = VFSFileFactory.getFileObject(source);
		copyFile(dataFile, dest);
	}

	public static void copyFile(File dataFile, VFile dest) throws IOException {
		S3FileObject s3File = (S3FileObject) dest.getFileObject();
		if (s3File.getS3Object() == null) {
			s3File.createS3Object();
		}

		S3Object s3Object = s3File.getS3Object();
		try {
			// set content type based on file name extension
			String mimeType = getMimeType(dest.getName());

			// S3-to-S3 copies run inside S3 and carry the source metadata. Any other source is
			// streamed up from its contents.
			if (dataFile instanceof VFile && ((VFile) dataFile).getFileObject() instanceof S3FileObject) {
				S3StoreService storeService = (S3StoreService) StoreService.getStoreService("s3");		
				Map metadataMap = storeService.getMetadata(null, (VFile) dataFile, false);

				//removing the metata added by aws in metadataMap
				cleanMetadata(metadataMap);

				if (mimeType != null) {
					metadataMap.put("Content-Type", mimeType);
				}

				// set the metadata.
				setMetadata(s3File, metadataMap);

				copyFile((S3FileObject) ((VFile) dataFile).getFileObject(), s3Object, s3File.getS3Service());
			} else {
				if (mimeType != null) {
					s3Object.setContentType(mimeType);
				}
				copyFile(dataFile, s3Object, s3File.getS3Service(), null, false);
			}
		} catch (Exception e) {
			String errMsg = e.getMessage();
			// Keeps the exception message and appends the S3 error text. A null message becomes
			// empty.
			errMsg = errMsg == null ? "" : errMsg + " ";
			if (e instanceof ServiceException) {
				errMsg += ((ServiceException)e).getErrorMessage();
			}
			throw new IOException(errMsg);
		}
	}

	private static void copyFile(S3FileObject src, S3Object dest, S3Service service) throws ServiceException {
		// copy S3Object within S3
		service.copyObject(src.getBucketName(), src.getS3Key(), dest.getBucketName(), dest, true/*replaceMetadata*/);
		cleanMetadata(dest);

		// Flagged as complete only after the internal entries have been removed.
		dest.setMetadataComplete(true);
	}

	private static void cleanMetadata(Map map) {
		for (String key : ignoreKeys) {
			if (map.containsKey(key)) {
				map.remove(key);
			}
		}
	}

	private static void setMetadata(S3FileObject fileObject, Map metadata) {

		try {
			FileContent content = fileObject.getContent();

			if (metadata != null) {
				Iterator keys = metadata.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					// skip internal option keys
					if (key.startsWith("__")) {
						continue;
					}
					Object value = metadata.get(key);
					content.setAttribute(key, value);
				}
			}
		} catch(Exception e) {
			throw new StoreService.StoreOperationException(e);
		}
	}

	/**
	 * Guesses from the file name first, then from the platform's content type probe. Returns null
	 * if neither knows or either throws.
	 */
	public static String getMimeType(String name) {
		try {
			String mime = MimeTypeUtils.guessMimeType(name);
			if(mime != null) { return mime; }

			return Files.probeContentType(Paths.get(name));
		} catch (Exception e) {}

		return null;
	}

	/**
	 * Copy a file specified from the local file system to an S3 bucket using the {@link S3Service} provided.
	 * 
	 * @param source
	 *            the file to copy.
	 * @param s3Object
	 *            the S3Object to copy the file to.
	 * @param service
	 *            the S3 service used to transfer the data.
	 * @param bucket
	 *            the bucket to upload to, or null to use the bucket name of the S3Object.
	 * @throws Exception
	 *             if there is a problem accessing the file or failure to transfer the data using
	 *             {@link S3Service}.
	 */
	public static void copyFile(File source, S3Object s3Object, S3Service service, S3Bucket bucket) throws Exception {
		copyFile(source, s3Object, service, bucket, true);
	}
	private static void copyFile(File source, S3Object s3Object, S3Service service, S3Bucket bucket, boolean guessMimeType) throws Exception {

		s3Object.setContentLength(source.length());

		if (guessMimeType) {
			String contentType = s3Object.getContentType();
			// Only a missing or generic binary content type is replaced with one guessed from the
			// object key.
			if (contentType == null || contentType.equals("application/octet-stream")) {
				String mimeType = getMimeType(s3Object.getKey());
				if (mimeType != null && (contentType == null || !mimeType.equals(contentType))) {
					s3Object.setContentType(mimeType);
				}
			}
		}

		// This stream is read only for the MD5 hash. The upload reads from the repeatable stream
		// or the file set below.
		InputStream is = VFSFileFactory.getInputStream(source);
		if (source instanceof VFile) {
			s3Object.setDataInputStream(new RepeatableVFileInputStream((VFile) source));
		} else {
			s3Object.setDataInputFile(source);
		}
		try {
			// set md5hash to indicate that we want to validate the response eTag of the file uploaded.
			if (is != null) {
				s3Object.setMd5Hash(ServiceUtils.computeMD5Hash(is));
			}
		} catch (NoSuchAlgorithmException e1) {
		}

		cleanMetadata(s3Object);

		// Integer division: a 5.9 MB file gives 5 and goes in one request, while 6 MB or more goes
		// multipart.
		if (source.length() / ( 1024 * 1024 ) > SIMPLE_UPLOADER_MAX_FILE_SIZE) {
			MultipartUtils mpUtils = new MultipartUtils();
			List list = new ArrayList();
			list.add(s3Object);
			mpUtils.uploadObjects(bucket != null ? bucket.getName() : s3Object.getBucketName(), service, list, null);
		} else {
			// An explicit bucket takes precedence over the bucket name held by the object.
			if (bucket != null) {
				service.putObject(bucket, s3Object);
			} else {
				service.putObject(s3Object.getBucketName(), s3Object);
			}
		}
		// Cleaned again after the upload so the object left behind carries none of these entries.
		cleanMetadata(s3Object);

		s3Object.setMetadataComplete(true);
	}

	/**
	 * Removes response headers and the internal "__" option entries. A null object is ignored.
	 */
	static void cleanMetadata(S3Object s3Obj) {
		if (s3Obj != null) {
			s3Obj.removeMetadata("Date");
			s3Obj.removeMetadata("last-modified");
			s3Obj.removeMetadata("etag");

			// remove options
			s3Obj.removeMetadata("__complete__");
			s3Obj.removeMetadata("__service__");
			s3Obj.removeMetadata("__http__");
			s3Obj.removeMetadata("__user__");
		}
	}
}
