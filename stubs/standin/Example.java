/*
 * The example: it plays the host server's part and no more. It starts the S3 stand-in (and, with
 * standin.sessionKey, the credentials-endpoint stand-in on http.proxyPort), points JetS3t at it,
 * starts an embedded Felix framework, starts the bundle's Activator in it and takes the
 * StoreService from the service registry. It then runs the commands read from standard input, one
 * a line, printing each result, or the exception's class and message. While it calls the bundle,
 * the context class loader is the server's, which lists the server's plug-in descriptor
 * (stubs/server-plugins) and not the bundle's.
 */
package standin;

import coldfusion.server.StoreService;
import coldfusion.store.activator.Activator;
import coldfusion.vfs.VFSFileFactory;
import coldfusion.vfs.VFile;
import coldfusion.vfs.s3.S3FileUploadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.FileExtensionSelector;
import org.apache.felix.framework.FrameworkFactory;
import org.jets3t.service.Constants;
import org.jets3t.service.Jets3tProperties;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

public class Example
{
    final BundleContext context;
    final Activator activator = new Activator();
    StoreService store;
    private final ClassLoader serverLoader;

    public static void main(String[] args) throws Exception
    {
        List<String> keys = new ArrayList<>(Arrays.asList(System.getProperty("standin.keys", "AKIDEXAMPLE,AKIDOTHER").split(",")));
        String sessionKey = System.getProperty("standin.sessionKey");
        if (sessionKey != null) {
            new CredentialsStandIn(Integer.getInteger("http.proxyPort"), sessionKey);
            keys.add(sessionKey);
        }
        useS3(new S3StandIn(0, keys.toArray(new String[0])).getPort());
        Example example = new Example();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(example.run(line));
            }
        }
        System.exit(0);
    }

    /**
     * Points JetS3t at an S3 server on this machine's port, before the first service is made.
     */
    public static void useS3(int port)
    {
        Jets3tProperties properties = Jets3tProperties.getInstance(Constants.JETS3T_PROPERTIES_FILENAME);
        properties.setProperty("s3service.s3-endpoint", "127.0.0.1");
        properties.setProperty("s3service.s3-endpoint-http-port", String.valueOf(port));
        properties.setProperty("s3service.https-only", "false");
        properties.setProperty("s3service.disable-dns-buckets", "true");
        properties.setProperty("httpclient.proxy-autodetect", "false");
    }

    public Example() throws Exception
    {
        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        serverLoader = new URLClassLoader(new URL[] {new File("stubs/server-plugins/").toURI().toURL()},
                ClassLoader.getPlatformClassLoader());
        start();
    }

    /**
     * Starts the bundle, as the server does, and takes its StoreService.
     */
    public void start()
    {
        activator.start(context);
        store = (StoreService) context.getService(context.getServiceReference(StoreService.class.getName()));
    }

    /**
     * Runs one command line and gives what it prints.
     */
    public String run(String line)
    {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        thread.setContextClassLoader(serverLoader);
        try {
            return execute(line.trim().split(" +", 3));
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            return e.getClass().getName() + ": " + e.getMessage() + (cause == e ? "" : " [" + cause + "]");
        } finally {
            thread.setContextClassLoader(loader);
        }
    }

    private String execute(String[] a) throws Exception
    {
        switch (a[0]) {
        case "scheme":
            return String.valueOf(store.isSchemeSupported(a[1]));
        case "stop":
            activator.stop(context);
            return "registered " + (context.getServiceReference(StoreService.class.getName()) != null);
        case "write":
        case "append":
            try (OutputStream out = file(a[1]).getFileObject().getContent().getOutputStream(a[0].equals("append"))) {
                out.write(a[2].getBytes(StandardCharsets.UTF_8));
            }
            return "ok";
        case "cat":
            return file(a[1]).getFileObject().getContent().getString(StandardCharsets.UTF_8);
        case "info":
            FileObject f = file(a[1]).getFileObject();
            String info = "exists " + f.exists() + ", type " + f.getType() + ", s3 " + store.isInstanceOfS3FileObject(f);
            return f.getType() != FileType.FILE ? info : info + ", size " + f.getContent().getSize()
                    + ", modified " + Instant.ofEpochMilli(f.getContent().getLastModifiedTime());
        case "ls":
            return Arrays.toString(store.doListChildren(file(a[1]).getFileObject()));
        case "find":
            List<String> names = new ArrayList<>();
            for (FileObject found : file(a[1]).getFileObject().findFiles(new FileExtensionSelector(a[2]))) {
                names.add(found.getName().getPath());
            }
            return names.toString();
        case "rm":
            FileObject r = file(a[1]).getFileObject();
            return "exists " + r.exists() + ", deleted " + r.delete();
        case "mv":
            file(a[1]).getFileObject().moveTo(file(a[2]).getFileObject());
            return "ok";
        case "mkdir":
            file(a[1]).getFileObject().createFolder();
            return "ok";
        case "setacl":
            store.setAccessControlList(a[1], file(a[1]), spec(a[2]));
            return "ok";
        case "addacl":
            store.addAccessControlList(a[1], file(a[1]), spec(a[2]));
            return "ok";
        case "getacl":
            StringBuilder grants = new StringBuilder();
            for (Object grant : (List) store.getAccessControlList(a[1], file(a[1]))) {
                grants.append(grants.length() == 0 ? "" : "\n").append(grant);
            }
            return grants.toString();
        case "mkbucket":
            String[] b = a[2].split(" ", 2);
            store.createBucket(file(a[1]), b[0].equals("-") ? null : b[0], b.length > 1 ? spec(b[1]) : null);
            return "ok";
        case "setmeta":
            store.setMetadata(a[1], file(a[1]), pairs(a[2].split(" +")));
            return "ok";
        case "getmeta":
            return String.valueOf(store.getMetadata(a[1], file(a[1])));
        case "put":
            store.copyFile(new File(a[1]), file(a[2]));
            return "ok";
        case "cp":
            S3FileUploadUtil.copyFile(a[1], file(a[2]));
            return "ok";
        case "maxsize":
            store.setUploaderMaxSize(a[1]);
            return "ok";
        case "options":
            String[] o = (a[1] + " " + a[2]).split(" +");
            FileSystemOptions options = new FileSystemOptions();
            store.setFileSystemOptions(options, dash(o[0]), dash(o[1]), dash(o[2]), Boolean.parseBoolean(o[3]));
            VFSFileFactory.s3Options = options;
            return "ok";
        default:
            return "unknown command " + a[0];
        }
    }

    private static VFile file(String url) throws Exception
    {
        return (VFile) VFSFileFactory.getFileObject(url);
    }

    private static String dash(String s)
    {
        return s.equals("-") ? null : s;
    }

    /**
     * An ACL as the server hands it: a canned name, or a list of grant maps
     * (grants split by ';', key=value pairs by ','); "[]" is the empty list.
     */
    private static Object spec(String spec)
    {
        if (!spec.contains("=") && !spec.equals("[]")) {
            return spec;
        }
        List grants = new ArrayList();
        for (String grant : spec.split(";")) {
            Map map = pairs(grant.split(","));
            if (!map.isEmpty()) {
                grants.add(map);
            }
        }
        return grants;
    }

    /**
     * A map of key=value pairs.
     */
    private static Map pairs(String[] pairs)
    {
        Map map = new LinkedHashMap();
        for (String pair : pairs) {
            if (pair.contains("=")) {
                map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        return map;
    }
}
