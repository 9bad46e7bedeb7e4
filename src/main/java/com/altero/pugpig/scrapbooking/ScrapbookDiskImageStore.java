package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.util.StringUtils;

/**
 * ScrapbookDiskImageStore — disk image store with keys for scrapbooks
 *
 * Keys are built from an MD5 hash of the page URL's path plus the variant,
 * so that they identify the page itself rather than its position.
 */

public class ScrapbookDiskImageStore extends DiskImageStore {
    /**
     * Fixed at construction; a store made before a scrapbook change keeps the older data source.
     */
    protected final DocumentExtendedDataSource dataSource;
    /*
     * Constructor for ScrapbookDiskImageStore instances, accepting a path to
     * store images with, and an accompanying datasource for key generation.
     *
     * @param path A file path for image storage
     * @param dataSource The scrapbook's data source, for key generation
     */
    ScrapbookDiskImageStore(final String path, final DocumentExtendedDataSource dataSource) {
        super(path);
        this.dataSource = dataSource;
    }

    private static String uniqueNameFromString(String base) {
        return StringUtils.MD5DigestString(base);
    }

    @Override
    protected String keyForPageNumber(int pageNumber, String modifiers) {
        // Key is MD5 of the page URL's path, a dash, then modifiers, e.g. "<md5>-thumb".
        // pageNumber must resolve to a URL in the data source.
        return String.format("%s-%s", uniqueNameFromString(dataSource.urlForPageNumber(pageNumber).getPath()), modifiers);
    }
}
