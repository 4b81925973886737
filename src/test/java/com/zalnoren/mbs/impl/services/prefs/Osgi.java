package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Test helper: an embedded Felix with the org.osgi.service.prefs bundle, the stubs bundle and this
 * bundle's jar installed and started. The API packages come from the test's class path through the
 * system bundle, so the tests and the bundles share their types.
 */
class Osgi implements AutoCloseable {
  static final String PREFS = "com.zalnoren.mbs.impl.services.prefs";
  private static final String[] JARS = {"target/bundles/org.osgi.service.prefs.jar",
      "target/bundles/com.zalnoren.stubs.jar", "target/" + PREFS + ".jar"};

  private final File storage;
  private final String[] props;
  Framework fw;

  /**
   * props are framework properties as "key=value".
   */
  Osgi(String... props) throws Exception {
    this.storage = Files.createTempDirectory("felix").toFile();
    this.props = props;
    launch();
    for (String jar : JARS) {
      try (FileInputStream in = new FileInputStream(jar)) {
        context().installBundle("file:" + jar, in).start();
      }
    }
  }

  private void launch() throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put("org.osgi.framework.storage", storage.getPath());
    config.put("org.osgi.framework.system.packages.extra", "org.osgi.service.prefs;version=1.1.2,"
        + "com.zalnoren.mbs.services.prefs;version=1.0.0,com.zalnoren.mbs.services.db;version=1.0.0");
    config.put("felix.log.level", "1");
    for (String prop : props)
      config.put(prop.substring(0, prop.indexOf('=')), prop.substring(prop.indexOf('=') + 1));
    fw = new FrameworkFactory().newFramework(config);
    fw.start();
  }

  /**
   * Stops the framework and starts a new one on the same cache.
   */
  void restart() throws Exception {
    stop();
    launch();
  }

  BundleContext context() {
    return fw.getBundleContext();
  }

  /**
   * Installs and starts a bundle that has only a manifest; its context stands for its code.
   */
  BundleContext client(String name) throws Exception {
    Manifest mf = new Manifest();
    Attributes attrs = mf.getMainAttributes();
    attrs.putValue("Manifest-Version", "1.0");
    attrs.putValue("Bundle-ManifestVersion", "2");
    attrs.putValue("Bundle-SymbolicName", name);
    attrs.putValue("Import-Package", "org.osgi.service.prefs,com.zalnoren.mbs.services.prefs");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JarOutputStream(out, mf).close();
    Bundle bundle = context().installBundle(name, new ByteArrayInputStream(out.toByteArray()));
    bundle.start();
    return bundle.getBundleContext();
  }

  Bundle bundle(String symbolicName) {
    for (Bundle b : context().getBundles())
      if (symbolicName.equals(b.getSymbolicName()))
        return b;
    return null;
  }

  static <T> T service(BundleContext ctx, Class<T> type) {
    return ctx.getService(ctx.getServiceReference(type));
  }

  /**
   * The DB the bundle keeps its preferences in.
   */
  DB db() throws Exception {
    return service(context(), DBManager.class).getCustomDB("prefs_owndb");
  }

  private void stop() throws Exception {
    fw.stop();
    fw.waitForStop(10000);
  }

  public void close() throws Exception {
    stop();
    Files.walk(storage.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
  }
}
