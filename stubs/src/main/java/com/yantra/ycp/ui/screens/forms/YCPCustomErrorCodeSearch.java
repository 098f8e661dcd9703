// Stand-in for a host console screen form class: only constructed.
package com.yantra.ycp.ui.screens.forms;

public class YCPCustomErrorCodeSearch {
}
