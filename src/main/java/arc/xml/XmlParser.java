package arc.xml;

import app.StringUtil;
import arc.identity.LoginIdentity;

public class XmlParser
{
  private final String url;
  private final String host;
  private final String path;
  private final String secret;
  private final String token;
  private final String tokenName;
  private final LoginIdentity identity;
  
  public XmlParser(String url, String host, String path, String secret)
  {
    this.url = url;
    this.host = host;
    this.path = path;
    this.secret = secret;
    this.token = null;
    this.tokenName = null;
    this.identity = null;
  }
  
  /**
   * identity is carried over too, so the copy has the same identity.
   */
  public XmlParser(XmlParser other)
  {
    this.url = other.url;
    this.host = other.host;
    this.path = other.path;
    this.secret = other.secret;
    this.token = other.token;
    this.tokenName = other.tokenName;
    this.identity = other.identity;
  }
  
  public XmlParser(String url, String token)
  {
    this.url = url;
    this.host = null;
    this.path = null;
    this.secret = null;
    this.token = token;
    this.tokenName = null;
    this.identity = null;
  }
  
  public XmlParser(String url, LoginIdentity identity)
  {
    this(url, null, identity);
  }
  
  public XmlParser(String url, String host, LoginIdentity identity)
  {
    this.url = url;
    this.host = host;
    this.path = null;
    this.secret = null;
    this.token = null;
    this.tokenName = null;
    this.identity = identity;
  }
  
  public String getUrl()
  {
    return this.url;
  }
  
  public String getHost()
  {
    return this.host;
  }
  
  public String getPath()
  {
    return this.path;
  }
  
  public String getSecret()
  {
    return this.secret;
  }
  
  public String getToken()
  {
    return this.token;
  }
  
  public String getTokenName()
  {
    return this.tokenName;
  }
  
  public LoginIdentity getIdentity()
  {
    return this.identity;
  }
  
  /**
   * Order of preference: a non-empty token first, then identity, then host and path.
   */
  public String describe()
  {
    if (StringUtil.isNotEmpty(this.token))
    {
      if (this.tokenName == null) {
        return "identity token";
      }
      return "'" + this.tokenName + "' token";
    }
    if (this.identity != null) {
      return this.identity.toString();
    }
    int ix;
    // Only the four-argument constructor, or a copy of such an instance, sets a path; without one
    // the path shows as null.
    if (this.path != null && (ix = this.path.indexOf('/')) != -1)
    {
      String app = this.path.substring(0, ix);
      // When the part before the first slash ends with "-true", that part is dropped. For example,
      // "x-true/docs" gives "host:docs", while "x/docs" gives "host:x/docs".
      if (app.endsWith("-true")) {
        return this.host + ":" + this.path.substring(ix + 1);
      }
    }
    return this.host + ":" + this.path;
  }
}
