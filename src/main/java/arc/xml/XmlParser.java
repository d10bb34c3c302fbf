package arc.xml;

import app.StringUtil;
import arc.identity.LoginIdentity;

public class XmlParser
{
  private final String application;
  private final String domain;
  private final String user;
  private final String secret;
  private final String token;
  private final String tokenName;
  private final LoginIdentity identity;
  
  public XmlParser(String application, String domain, String user, String secret)
  {
    this.application = application;
    this.domain = domain;
    this.user = user;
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
    this.application = other.application;
    this.domain = other.domain;
    this.user = other.user;
    this.secret = other.secret;
    this.token = other.token;
    this.tokenName = other.tokenName;
    this.identity = other.identity;
  }
  
  public XmlParser(String application, String token)
  {
    this.application = application;
    this.domain = null;
    this.user = null;
    this.secret = null;
    this.token = token;
    this.tokenName = null;
    this.identity = null;
  }
  
  public XmlParser(String application, LoginIdentity identity)
  {
    this(application, null, identity);
  }
  
  public XmlParser(String application, String domain, LoginIdentity identity)
  {
    this.application = application;
    this.domain = domain;
    this.user = null;
    this.secret = null;
    this.token = null;
    this.tokenName = null;
    this.identity = identity;
  }
  
  public String getApplication()
  {
    return this.application;
  }
  
  public String getDomain()
  {
    return this.domain;
  }
  
  public String getUser()
  {
    return this.user;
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
   * Order of preference: a non-empty token first, then identity, then domain and user.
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
    // Only the four-argument constructor, or a copy of such an instance, sets a user; without one
    // the user shows as null.
    if (this.user != null && (ix = this.user.indexOf('/')) != -1)
    {
      String app = this.user.substring(0, ix);
      // When the part before the first slash ends with "-true", that part is dropped. For example,
      // "x-true/docs" gives "domain:docs", while "x/docs" gives "domain:x/docs".
      if (app.endsWith("-true")) {
        return this.domain + ":" + this.user.substring(ix + 1);
      }
    }
    return this.domain + ":" + this.user;
  }
}
