// Stand-in for the Baidu map SDK's point of interest (com.baidu.mapapi.map.MapPoi). The stand-in map
// draws no POIs, so none is ever tapped; the code only names the type in its click callback.
package com.baidu.mapapi.map;

public class MapPoi {

    MapPoi() {
    }
}
