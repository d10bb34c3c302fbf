/*
 * Checks that XmlDoc parses text into ParseNode trees, covering the path lookups on those trees,
 * XmlDocMaker building and XmlWriter output from the pool. Most tests compare toString() with the
 * parsed input, so parsing and printing must be exact inverses for the markup used here. The path
 * tests read REPLY, which has the shape of a server response.
 */
package arc.xml;

import app.ParseNode;
import app.XmlWriter;
import app.XmlWriterPool;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XmlDocTest
{
  /**
   * Holds every kind of value the path tests read: numeric attributes, an element with both text
   * and a child element, a boolean, and two elements with the same name.
   */
  private static final String REPLY = "<response><reply type=\"result\"><result>"
    + "<session id=\"42\" timeout=\"600\">s1<network-wait-timeout>30</network-wait-timeout></session>"
    + "<valid>true</valid><reason>short</reason><reason>common</reason>"
    + "<strength score=\"3\">weak</strength></result></reply></response>";

  @Test
  void parsesTextIntoATreeThatPrintsBack() throws Exception
  {
    XmlDoc doc = new XmlDoc();
    ParseNode root = doc.parse(REPLY);
    // parse keeps its result as root and also returns that same node.
    assertSame(root, doc.root);
    assertEquals("response", root.name);
    assertEquals(REPLY, doc.toString());

    String escaped = "<a q=\"x&quot;&lt;&amp;\">1 &amp; 2 &lt; 3</a>";
    // Quotes, < and & are escaped again on output, in attribute values and in text alike.
    assertEquals(escaped, new XmlDoc().parse(escaped).toString());
    // Text that is only layout is not kept.
    assertEquals("<a><b/></a>", new XmlDoc().parse("<a>\n  <b></b>\n</a>").toString());
    // Prefixes and namespace declarations are written back; paths still take local names.
    String prefixed = "<p:doc xmlns:p=\"urn:example:p\" p:kind=\"v\"><p:item>t</p:item></p:doc>";
    ParseNode parsed = new XmlDoc().parse(prefixed);
    assertEquals(prefixed, parsed.toString());
    assertEquals("t", parsed.value("item"));
    // A default namespace declaration is printed back as a plain xmlns attribute.
    assertEquals("<doc xmlns=\"urn:x\"><a/></doc>", new XmlDoc().parse("<doc xmlns=\"urn:x\"><a/></doc>").toString());
  }

  @Test
  void malformedDocumentFailsWithItsPosition() throws Exception
  {
    XmlDoc doc = new XmlDoc();
    XmlDoc.ExParseError e = assertThrows(XmlDoc.ExParseError.class, () -> doc.parse("<a>\n<b></a>"));
    assertTrue(e.getMessage().startsWith("line 2: column "), e.getMessage());
    // A failed parse leaves root null.
    assertNull(doc.root);

    // The pooled parser is reused: a later failure reports only its own position.
    assertEquals("<a/>", doc.parse("<a/>").toString());
    e = assertThrows(XmlDoc.ExParseError.class, () -> doc.parse("<x>"));
    assertTrue(e.getMessage().startsWith("line 1: column "), e.getMessage());
    assertFalse(e.getMessage().contains("\n"), e.getMessage());
  }

  @Test
  void readsValuesByPath() throws Exception
  {
    ParseNode reply = new XmlDoc().parse(REPLY).element("reply", false);
    // A path that starts with @ reads an attribute of the node itself.
    assertEquals("result", reply.value("@type"));
    // On an attribute node, value(null) gives the attribute's own value.
    assertEquals("result", reply.attribute("type").value(null));
    ParseNode result = reply.element("result", false);

    // An element's value is its own text, s1, without the text of its child element.
    assertEquals("s1", result.value("session"));
    assertEquals(600, result.intValue("session/@timeout"));
    assertEquals(42L, result.longValue("session/@id"));
    // The default applies only when the path is absent; here 30 is present and wins.
    assertEquals(30, result.intValue("session/network-wait-timeout", 0));
    assertEquals(3, result.intValue("strength/@score"));
    assertEquals("weak", result.value("strength"));
    assertTrue(result.booleanValue("valid"));
    // A repeated name yields every match in document order.
    assertEquals(List.of("short", "common"), result.values("reason", false));
    assertEquals(2, result.elements("reason").size());
  }

  @Test
  void absentPathsGiveNullOrTheDefault() throws Exception
  {
    ParseNode result = new XmlDoc().parse(REPLY).element("reply/result", false);
    assertNull(result.value("missing"));
    assertNull(result.value("session/@missing"));
    assertNull(result.element("missing/deeper", false));
    // element() gives null for a path that ends in an attribute.
    assertNull(result.element("session/@id", false));
    // An absent repeated element gives null rather than an empty list.
    assertNull(result.elements("missing"));
    assertNull(result.values("missing", false));
    assertNull(result.attribute("missing"));
    assertEquals("", result.value("missing", ""));
    assertEquals(-1L, result.longValue("missing", -1));
    assertEquals(600, result.intValue("missing", 600));
    assertTrue(result.booleanValue("missing", true));
    // Without a default, an absent boolean reads as false.
    assertFalse(result.booleanValue("valid/@missing"));
    // Without a default, an absent value has no number to parse, so the call throws.
    assertThrows(NumberFormatException.class, () -> result.longValue("missing"));

    // An empty step, a lone @, and a step after an attribute are each rejected as path syntax
    // errors.
    for (String bad : new String[] { "a//b", "@", "@id/a" })
      assertThrows(XmlDoc.ExInvalidPathSyntax.class, () -> result.value(bad), bad);
  }

  @Test
  void mergeAndAddJoinChildren() throws Exception
  {
    ParseNode result = new XmlDoc().parse("<result a=\"1\"><x>1</x></result>");
    // merge copies the other node's attributes, replacing a with 2, and appends its children; the
    // result keeps its own element name.
    result.merge(new XmlDoc().parse("<service-response a=\"2\" b=\"3\"><y>2</y></service-response>"));
    // A long value becomes the element's text.
    result.add(new ParseNode("stream-read-time", 15L));
    assertEquals("<result a=\"2\" b=\"3\"><x>1</x><y>2</y><stream-read-time>15</stream-read-time></result>",
      result.toString());
  }

  @Test
  void makerAppendsNodesOrTheirChildren() throws Exception
  {
    XmlDocMaker maker = new XmlDocMaker("args");
    // With true the node itself is appended; with false only its children are. The wrap element
    // therefore disappears, an element without children adds nothing, and null adds nothing.
    maker.append(new XmlDoc().parse("<id>7</id>"), true);
    maker.append(new XmlDoc().parse("<wrap><a/><b>x</b></wrap>"), false);
    maker.append(new ParseNode("empty"), false);
    maker.append(null, true);
    assertEquals("<args><id>7</id><a/><b>x</b></args>", maker.getRoot().toString());
    assertSame(maker.getRoot(), maker.popNode());

    // A maker created without a root name has no root to append to.
    assertThrows(ExNoRootNode.class, () -> new XmlDocMaker().append(new ParseNode("a"), true));
    // A new definition starts with a root element named root.
    assertEquals("root", new XmlDocDefinition().root.name);
  }

  @Test
  void writerOutputParsesBackIntoTheSameTree() throws Exception
  {
    XmlWriter w = XmlWriterPool.acquire();
    // Attributes are given as name and value pairs; a pair with a null value is left out, as
    // session is in the output.
    w.push("service", new String[] { "name", "server.ping", "session", null, "seq", "1" });
    w.add("size", 5L);
    w.add("csum", Long.valueOf(99));
    w.add("input-ticket", new String[] { "csum", null }, 12L);
    w.add("password", null, "a<b&\"c\">");
    // A null text writes an empty element.
    w.add("old-password", null, (String) null);
    // A null fragment adds nothing, and the next fragment is inserted as raw markup, unescaped.
    w.addXml(null);
    w.addXml("<x>1</x><y/>", false);
    w.pop();
    String doc = w.document();
    // document() gives the same text each time it is called.
    assertEquals(doc, w.document());
    assertEquals("<service name=\"server.ping\" seq=\"1\"><size>5</size><csum>99</csum>"
      + "<input-ticket>12</input-ticket><password>a&lt;b&amp;&quot;c&quot;&gt;</password>"
      + "<old-password/><x>1</x><y/></service>", doc);
    ParseNode parsed = new XmlDoc().parse(doc);
    assertEquals(doc, parsed.toString());
    assertEquals("a<b&\"c\">", parsed.value("password"));

    // reset empties the writer. The declaration then comes first in the document, with the
    // writer's encoding, which is UTF-8 here.
    w.reset();
    w.declaration("1.1", w.encoding);
    w.add("a", 1);
    assertEquals("<?xml version=\"1.1\" encoding=\"UTF-8\"?><a>1</a>", w.document());
    XmlWriterPool.release(w);
    // A writer taken from the pool starts with an empty document.
    assertEquals("", XmlWriterPool.acquire().document());
  }
}
