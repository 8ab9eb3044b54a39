// Stand-in for the uni-app SDK's component data (the page's description of the component).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
