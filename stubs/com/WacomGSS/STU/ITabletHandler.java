// Stand-in for Wacom's STU SDK for Java (not served by any registry): receives, on the pad's own thread, its pen data and its errors.
package com.WacomGSS.STU;

import com.WacomGSS.STU.Protocol.PenData;

public interface ITabletHandler {

    void onPenData(PenData penData);

    void onGetReportException(STUException e);
}
