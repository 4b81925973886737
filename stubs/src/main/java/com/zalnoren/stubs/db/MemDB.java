/*
 * Stand-in for the maker's hierarchical DB, which cannot be had: an ordered tree in memory, read
 * from and written to one file by serialization.
 */
package com.zalnoren.stubs.db;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

class MemDB implements DB {
  private final ReentrantLock lock = new ReentrantLock();
  private final Node root;

  private MemDB(Node root) {
    this.root = root;
  }

  static MemDB read(File file) throws IOException {
    if (!file.exists())
      return new MemDB(new Node(null, ""));
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return new MemDB((Node) in.readObject());
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    }
  }

  void write(File file) throws IOException {
    lock();
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(root);
    } finally {
      unlock();
    }
  }

  public boolean isPresent(String[] path) {
    return getNode(path).isValid();
  }

  public DBNode getNode(String[] path) {
    lock();
    try {
      Node node = root;
      for (int i = 0; i < path.length && node != null; i++)
        node = node.child(path[i]);
      return node != null ? node : Node.MISSING;
    } finally {
      unlock();
    }
  }

  public void setValue(String[] path, Object value, byte type) {
    lock();
    try {
      Node node = root;
      for (String name : path) {
        Node child = node.child(name);
        if (child == null) {
          child = new Node(node, name);
          node.children.add(child);
        }
        node = child;
      }
      node.value = value;
      node.type = type;
    } finally {
      unlock();
    }
  }

  public void delete(String[] path) {
    lock();
    try {
      ((Node) getNode(path)).delete();
    } finally {
      unlock();
    }
  }

  public String[] list(String[] path, byte type) {
    lock();
    try {
      List<String> names = new ArrayList<>();
      for (Node child : ((Node) getNode(path)).children)
        if (type == 0 || child.type == type)
          names.add(child.name);
      return names.toArray(new String[0]);
    } finally {
      unlock();
    }
  }

  public void lock() {
    lock.lock();
  }

  public void unlock() {
    lock.unlock();
  }

  private static final class Node implements DBNode, Serializable {
    static final Node MISSING = new Node(null, null);
    private static final long serialVersionUID = 1L;
    final List<Node> children = new ArrayList<>();
    final String name;
    Node parent;
    Object value;
    byte type;

    Node(Node parent, String name) {
      this.parent = parent;
      this.name = name;
    }

    Node child(String name) {
      for (Node child : children)
        if (child.name.equals(name))
          return child;
      return null;
    }

    public boolean isValid() {
      if (this == MISSING)
        return false;
      for (Node node = this; node.parent != null; node = node.parent)
        if (!node.parent.children.contains(node))
          return false;
      return true;
    }

    public DBNode firstChild() {
      return children.isEmpty() ? null : children.get(0);
    }

    public DBNode next() {
      if (parent == null)
        return null;
      int i = parent.children.indexOf(this);
      return i >= 0 && i + 1 < parent.children.size() ? parent.children.get(i + 1) : null;
    }

    public String getName() {
      return name;
    }

    public Object getValue() {
      return value;
    }

    public byte getType() {
      return type;
    }

    public void delete() {
      if (parent != null)
        parent.children.remove(this);
    }
  }
}
