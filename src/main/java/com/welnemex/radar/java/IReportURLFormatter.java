/*
 * Builds the parts of a report request: headers derived from DownloadData, and a URL from a
 * protocol plus provider, report, formula, bit, sample-rate and decision values.
 */
package com.welnemex.radar.java;

import java.net.URL;
import java.util.Map;

public interface IReportURLFormatter {

    Map<String, String> headersFromDownloadData(DownloadData downloadData);

    URL urlFromDownloadData(String protocol,
                            int providerId,
                            int reportId,
                            int formulaId,
                            int bit,
                            int sampleRate,
                            long decisionId);
}
