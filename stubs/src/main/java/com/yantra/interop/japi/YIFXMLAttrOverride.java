// Stand-in for the host platform's XML attribute override interface.
package com.yantra.interop.japi;

import org.w3c.dom.Document;

import com.yantra.yfs.japi.YFSEnvironment;

public interface YIFXMLAttrOverride {
	Document applyOverrides(YFSEnvironment env, Document input, Document modified);
}
