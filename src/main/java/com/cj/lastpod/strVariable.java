package com.cj.lastpod;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

//This class tells the JSP Container the name and type of the scripting variable defined.
public class strVariable extends TagExtraInfo
{
  public VariableInfo[] getVariableInfo(TagData data) 
  {
     String theId = data.getAttributeString("id");  
     // Without an id attribute, no scripting variable is declared.
     if ( theId == null)
        return null;
     // true declares a new String variable; AT_END makes it visible only after the end tag, not
     // inside the body.
     VariableInfo vi1 = new VariableInfo(theId,
                                         "java.lang.String" ,
                                         true,
                                         VariableInfo.AT_END);
       
    return new VariableInfo[] { vi1 };
  }
}
