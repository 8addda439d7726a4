// Stand-in for the Baidu map SDK's polyline overlay (com.baidu.mapapi.map.Polyline); the code only
// names it in a click callback.
package com.baidu.mapapi.map;

public class Polyline extends Overlay {

    Polyline() {
    }
}
