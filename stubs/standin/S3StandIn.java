/*
 * Stand-in for Amazon S3: a small in-memory S3 REST server on loopback, path-style (/bucket/key),
 * doing the calls that the bundle makes through JetS3t 0.9.4: buckets, objects, copies, ACLs and
 * multipart uploads. It is started with one or more access keys; each key stands for one owner
 * (ID "id-KEY", DisplayName "owner-KEY"). It reads no request signature: the Authorization header
 * (AWS or AWS4-HMAC-SHA256 form) only names the key, and any session token is accepted.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class S3StandIn extends HttpStandIn
{
    private static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
    private static final String GROUPS = "http://acs.amazonaws.com/groups/global/";
    /** The request headers kept with an object besides x-amz-meta-*. */
    private static final Set<String> CONTENT_HEADERS = new HashSet<>(Arrays.asList(
            "content-type", "content-disposition", "content-encoding", "content-language", "cache-control", "expires"));
    /** The grantee element of each grantee type. */
    private static final Map<String, String> GRANTEE_ELEMENTS = Map.of(
            "CanonicalUser", "ID", "Group", "URI", "AmazonCustomerByEmail", "EmailAddress");

    private final Set<String> keys;
    private final Map<String, Bucket> buckets = new TreeMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int uploadCount;

    /** A grant is {grantee type, ID or URI or email, display name, permission}. */
    private static class Owned
    {
        String owner;
        List<String[]> acl;
    }

    private static class Bucket extends Owned
    {
        String location;
        final Date created = new Date();
        final TreeMap<String, StoredObject> objects = new TreeMap<>();
    }

    private static class StoredObject extends Owned
    {
        byte[] data;
        String etag;
        Map<String, String> headers;
        Date modified;
    }

    private static class Upload
    {
        String bucket;
        String key;
        StoredObject object;
        final TreeMap<Integer, StoredObject> parts = new TreeMap<>();
    }

    public S3StandIn(int port, String... keys) throws Exception
    {
        super(port);
        this.keys = new HashSet<>(Arrays.asList(keys));
    }

    /**
     * Unlike S3, the owners and ACLs that are stored here are never checked against the caller, so
     * any known key may read, write, list or delete in any bucket. Owners only decide which
     * buckets ListBuckets shows and which 409 code a second create of a name gets.
     */
    protected synchronized Response handle(Request request) throws Exception
    {
        String caller = accessKey(request.headers.get("Authorization"));
        if (caller == null) {
            return error(403, "AccessDenied", "Access Denied");
        }
        if (!keys.contains(caller)) {
            return error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        }
        String path = request.path.substring(1);
        int slash = path.indexOf('/');
        String bucketName = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        if (bucketName.isEmpty()) {
            return listBuckets(caller);
        }
        Bucket bucket = buckets.get(bucketName);
        if (key.isEmpty() && request.method.equals("PUT") && !request.query.containsKey("acl")) {
            return createBucket(request, caller, bucketName, bucket);
        }
        if (bucket == null) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        if (request.query.containsKey("acl")) {
            Owned owned = key.isEmpty() ? bucket : bucket.objects.get(key);
            if (owned == null) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            if (request.method.equals("PUT")) {
                owned.acl = parseAcl(request.body);
                return new Response(200);
            }
            return xml(200, "<AccessControlPolicy" + XMLNS + ">" + owner(owned.owner) + aclXml(owned.acl) + "</AccessControlPolicy>");
        }
        return key.isEmpty() ? bucketRequest(request, bucketName, bucket) : objectRequest(request, caller, bucketName, bucket, key);
    }

    private Response listBuckets(String caller)
    {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + XMLNS + ">" + owner(caller) + "<Buckets>");
        buckets.forEach((name, bucket) -> {
            if (bucket.owner.equals(caller)) {
                xml.append("<Bucket><Name>").append(esc(name)).append("</Name><CreationDate>")
                        .append(iso(bucket.created)).append("</CreationDate></Bucket>");
            }
        });
        return xml(200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private Response createBucket(Request request, String caller, String name, Bucket existing) throws Exception
    {
        if (existing != null) {
            return existing.owner.equals(caller)
                    ? error(409, "BucketAlreadyOwnedByYou", "Your previous request to create the named bucket succeeded and you already own it.")
                    : error(409, "BucketAlreadyExists", "The requested bucket name is not available.");
        }
        // Bucket names are not checked here, unlike S3, which rejects names outside its naming
        // rules with InvalidBucketName.
        Bucket bucket = new Bucket();
        bucket.owner = caller;
        bucket.acl = cannedAcl(caller, request.headers.get("x-amz-acl"));
        if (bucket.acl == null) {
            return error(400, "InvalidArgument", "Unknown canned ACL " + request.headers.get("x-amz-acl"));
        }
        if (request.body.length > 0) {
            bucket.location = text(parse(request.body).getDocumentElement(), "LocationConstraint");
        }
        buckets.put(name, bucket);
        return new Response(200);
    }

    private Response bucketRequest(Request request, String name, Bucket bucket)
    {
        switch (request.method) {
        case "HEAD":
            return new Response(200);
        case "DELETE":
            if (!bucket.objects.isEmpty()) {
                return error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
            }
            buckets.remove(name);
            return new Response(204);
        case "GET":
            if (request.query.containsKey("location")) {
                String location = bucket.location == null ? "" : esc(bucket.location);
                return xml(200, "<LocationConstraint" + XMLNS + ">" + location + "</LocationConstraint>");
            }
            return listObjects(request, name, bucket);
        default:
            return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /**
     * The keys under the prefix after the marker; with a delimiter, the keys that hold it past the
     * prefix are rolled up into common prefixes. At most max-keys of both, in key order.
     */
    private Response listObjects(Request request, String name, Bucket bucket)
    {
        String prefix = request.query.getOrDefault("prefix", "");
        String delimiter = request.query.get("delimiter");
        String marker = request.query.getOrDefault("marker", "");
        int maxKeys = Integer.parseInt(request.query.getOrDefault("max-keys", "1000"));
        LinkedHashMap<String, StoredObject> found = new LinkedHashMap<>();
        for (Map.Entry<String, StoredObject> entry : bucket.objects.tailMap(marker, false).entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix)) {
                int end = delimiter == null ? -1 : key.indexOf(delimiter, prefix.length());
                found.putIfAbsent(end < 0 ? key : key.substring(0, end + delimiter.length()), end < 0 ? entry.getValue() : null);
            }
        }
        boolean truncated = found.size() > maxKeys;
        StringBuilder xml = new StringBuilder("<ListBucketResult" + XMLNS + "><Name>" + esc(name) + "</Name><Prefix>"
                + esc(prefix) + "</Prefix><Marker>" + esc(marker) + "</Marker><MaxKeys>" + maxKeys + "</MaxKeys>"
                + (delimiter == null ? "" : "<Delimiter>" + esc(delimiter) + "</Delimiter>")
                + "<IsTruncated>" + truncated + "</IsTruncated>");
        StringBuilder prefixes = new StringBuilder();
        String last = null;
        for (Map.Entry<String, StoredObject> entry : found.entrySet()) {
            if (maxKeys-- == 0) {
                break;
            }
            last = entry.getKey();
            StoredObject object = entry.getValue();
            if (object == null) {
                prefixes.append("<CommonPrefixes><Prefix>").append(esc(last)).append("</Prefix></CommonPrefixes>");
            } else {
                xml.append("<Contents><Key>").append(esc(last)).append("</Key><LastModified>").append(iso(object.modified))
                        .append("</LastModified><ETag>\"").append(object.etag).append("\"</ETag><Size>")
                        .append(object.data.length).append("</Size>").append(owner(object.owner))
                        .append("<StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        if (truncated) {
            xml.append("<NextMarker>").append(esc(last)).append("</NextMarker>");
        }
        return xml(200, xml.append(prefixes).append("</ListBucketResult>").toString());
    }

    private Response objectRequest(Request request, String caller, String bucketName, Bucket bucket, String key) throws Exception
    {
        if (request.method.equals("POST") && request.query.containsKey("uploads")) {
            Upload upload = new Upload();
            upload.bucket = bucketName;
            upload.key = key;
            upload.object = newObject(request, caller, request.headers, null);
            if (upload.object == null) {
                return error(400, "InvalidArgument", "Unknown canned ACL " + request.headers.get("x-amz-acl"));
            }
            String uploadId = "upload-" + ++uploadCount;
            uploads.put(uploadId, upload);
            return xml(200, "<InitiateMultipartUploadResult" + XMLNS + "><Bucket>" + esc(bucketName) + "</Bucket><Key>"
                    + esc(key) + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (request.query.containsKey("uploadId")) {
            return uploadRequest(request, bucket, uploads.get(request.query.get("uploadId")));
        }
        StoredObject object = bucket.objects.get(key);
        switch (request.method) {
        case "PUT":
            String copySource = request.headers.get("x-amz-copy-source");
            // The Content-MD5 header is not checked here, unlike S3, which rejects a body that
            // does not match it with BadDigest.
            if (copySource == null) {
                return putObject(bucket, key, newObject(request, caller, request.headers, request.body));
            }
            String source = java.net.URLDecoder.decode(copySource.replace("+", "%2B"), "UTF-8").replaceFirst("^/", "");
            Bucket sourceBucket = buckets.get(source.substring(0, source.indexOf('/')));
            StoredObject original = sourceBucket == null ? null : sourceBucket.objects.get(source.substring(source.indexOf('/') + 1));
            if (original == null) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            Map<String, String> headers = "REPLACE".equals(request.headers.get("x-amz-metadata-directive"))
                    ? request.headers : original.headers;
            StoredObject copy = newObject(request, caller, headers, original.data);
            Response response = putObject(bucket, key, copy);
            return response.status != 200 ? response : xml(200, "<CopyObjectResult" + XMLNS + "><LastModified>"
                    + iso(copy.modified) + "</LastModified><ETag>\"" + copy.etag + "\"</ETag></CopyObjectResult>");
        case "DELETE":
            bucket.objects.remove(key);
            return new Response(204);
        case "GET":
        case "HEAD":
            // Range and the conditional headers (If-Match, If-None-Match, If-Modified-Since) are
            // ignored here, unlike S3, so the whole object always comes back with a 200.
            if (object == null) {
                return error(404, "NoSuchKey", "The specified key does not exist.");
            }
            Response found = stored(object);
            found.headers.putAll(object.headers);
            found.headers.put("Content-Length", String.valueOf(object.data.length));
            found.body = object.data;
            return found;
        default:
            return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private Response uploadRequest(Request request, Bucket bucket, Upload upload) throws Exception
    {
        if (upload == null) {
            return error(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        // Only PUT (one part) and GET (the list of parts) are told apart. Any other method on an
        // upload ID, DELETE included, is taken as completion below, unlike S3, which aborts the
        // upload on DELETE.
        if (request.method.equals("PUT")) {
            StoredObject part = new StoredObject();
            part.data = request.body;
            part.etag = md5(request.body);
            part.modified = new Date();
            upload.parts.put(Integer.valueOf(request.query.get("partNumber")), part);
            return stored(part);
        }
        if (request.method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<ListPartsResult" + XMLNS + "><Bucket>" + esc(upload.bucket) + "</Bucket><Key>"
                    + esc(upload.key) + "</Key><UploadId>" + request.query.get("uploadId") + "</UploadId><IsTruncated>false</IsTruncated>");
            upload.parts.forEach((number, part) -> xml.append("<Part><PartNumber>").append(number).append("</PartNumber><LastModified>")
                    .append(iso(part.modified)).append("</LastModified><ETag>\"").append(part.etag).append("\"</ETag><Size>")
                    .append(part.data.length).append("</Size></Part>"));
            return xml(200, xml.append("</ListPartsResult>").toString());
        }
        // As S3 does, the ETag is the MD5 of the parts' MD5s, and the number of parts.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        NodeList partNumbers = parse(request.body).getElementsByTagName("PartNumber");
        for (int i = 0; i < partNumbers.getLength(); i++) {
            byte[] part = upload.parts.get(Integer.valueOf(partNumbers.item(i).getTextContent().trim())).data;
            data.write(part);
            digests.write(digest(part));
        }
        upload.object.data = data.toByteArray();
        upload.object.etag = md5(digests.toByteArray()) + "-" + partNumbers.getLength();
        uploads.values().remove(upload);
        putObject(bucket, upload.key, upload.object);
        return xml(200, "<CompleteMultipartUploadResult" + XMLNS + "><Location>/" + esc(upload.bucket) + "/" + esc(upload.key)
                + "</Location><Bucket>" + esc(upload.bucket) + "</Bucket><Key>" + esc(upload.key) + "</Key><ETag>\""
                + upload.object.etag + "\"</ETag></CompleteMultipartUploadResult>");
    }

    /**
     * A new object of the caller's, with the content and x-amz-meta-* headers given, and the ACL
     * of the request's x-amz-acl; null for an unknown canned ACL.
     */
    private static StoredObject newObject(Request request, String caller, Map<String, String> headers, byte[] data)
    {
        StoredObject object = new StoredObject();
        object.owner = caller;
        object.acl = cannedAcl(caller, request.headers.get("x-amz-acl"));
        object.data = data;
        object.etag = data == null ? null : md5(data);
        object.modified = new Date();
        object.headers = new LinkedHashMap<>();
        headers.forEach((name, value) -> {
            if (name.toLowerCase().startsWith("x-amz-meta-") || CONTENT_HEADERS.contains(name.toLowerCase())) {
                object.headers.put(name, value);
            }
        });
        return object.acl == null ? null : object;
    }

    private static Response putObject(Bucket bucket, String key, StoredObject object)
    {
        if (object == null) {
            return error(400, "InvalidArgument", "Unknown canned ACL");
        }
        bucket.objects.put(key, object);
        return stored(object);
    }

    private static Response stored(StoredObject object)
    {
        Response response = new Response(200);
        response.headers.put("ETag", "\"" + object.etag + "\"");
        response.headers.put("Last-Modified", rfc822(object.modified));
        return response;
    }

    /**
     * The owner's FULL_CONTROL, and the grants that a canned ACL name stands for; null for a name
     * that it does not know.
     */
    private static List<String[]> cannedAcl(String owner, String canned)
    {
        List<String[]> acl = new ArrayList<>();
        acl.add(new String[] {"CanonicalUser", "id-" + owner, "owner-" + owner, "FULL_CONTROL"});
        if (canned == null || canned.equals("private")) {
            return acl;
        }
        switch (canned) {
        case "public-read-write":
            acl.add(new String[] {"Group", GROUPS + "AllUsers", null, "WRITE"});
        case "public-read":
            acl.add(new String[] {"Group", GROUPS + "AllUsers", null, "READ"});
            return acl;
        case "authenticated-read":
            acl.add(new String[] {"Group", GROUPS + "AuthenticatedUsers", null, "READ"});
            return acl;
        default:
            return null;
        }
    }

    private List<String[]> parseAcl(byte[] body) throws Exception
    {
        List<String[]> acl = new ArrayList<>();
        NodeList grants = parse(body).getElementsByTagName("Grant");
        for (int i = 0; i < grants.getLength(); i++) {
            Element grant = (Element) grants.item(i);
            Element grantee = (Element) grant.getElementsByTagName("Grantee").item(0);
            String type = grantee.getAttribute("xsi:type");
            String id = text(grantee, GRANTEE_ELEMENTS.get(type));
            String displayName = text(grantee, "DisplayName");
            // As S3 does, a known owner's canonical ID gets the owner's display name.
            if (displayName == null && type.equals("CanonicalUser") && keys.contains(id.replaceFirst("^id-", ""))) {
                displayName = id.replaceFirst("^id-", "owner-");
            }
            acl.add(new String[] {type, id, displayName, text(grant, "Permission")});
        }
        return acl;
    }

    private static String aclXml(List<String[]> acl)
    {
        StringBuilder xml = new StringBuilder("<AccessControlList>");
        for (String[] grant : acl) {
            String element = GRANTEE_ELEMENTS.get(grant[0]);
            xml.append("<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"")
                    .append(grant[0]).append("\"><").append(element).append(">").append(esc(grant[1]))
                    .append("</").append(element).append(">");
            if (grant[2] != null) {
                xml.append("<DisplayName>").append(esc(grant[2])).append("</DisplayName>");
            }
            xml.append("</Grantee><Permission>").append(grant[3]).append("</Permission></Grant>");
        }
        return xml.append("</AccessControlList>").toString();
    }

    /**
     * The access key that an Authorization header names, or null without one.
     */
    private static String accessKey(String authorization)
    {
        if (authorization == null) {
            return null;
        }
        int credential = authorization.indexOf("Credential=");
        if (credential >= 0) {
            return authorization.substring(credential + 11, authorization.indexOf('/', credential));
        }
        return authorization.substring(authorization.indexOf(' ') + 1).split(":")[0];
    }

    private static String owner(String key)
    {
        return "<Owner><ID>id-" + esc(key) + "</ID><DisplayName>owner-" + esc(key) + "</DisplayName></Owner>";
    }

    private static Response error(int status, String code, String message)
    {
        // S3 also puts RequestId and HostId in its error body; this one carries only Code and
        // Message.
        return new Response(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                + "</Code><Message>" + esc(message) + "</Message></Error>");
    }

    private static Response xml(int status, String xml)
    {
        return new Response(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
    }

    private static Document parse(byte[] xml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /**
     * The text of the first element of the name under the given one, itself included; null when
     * there is none.
     */
    private static String text(Element parent, String name)
    {
        if (parent.getTagName().equals(name)) {
            return parent.getTextContent().trim();
        }
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] data)
    {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] digest(byte[] data)
    {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String iso(Date date)
    {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date);
    }

    private static String rfc822(Date date)
    {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", date);
    }

    private static String format(String pattern, Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
