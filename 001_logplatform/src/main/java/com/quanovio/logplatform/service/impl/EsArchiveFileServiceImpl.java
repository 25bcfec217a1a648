/*
 * Passes each check straight through to EsMonitorConfig and returns its string unchanged, except
 * the file-age check, which gets a prefix added.
 */
package com.quanovio.logplatform.service.impl;

import com.quanovio.logplatform.config.EsMonitorConfig;
import com.quanovio.logplatform.model.po.EsArchiveFilePo;
import com.quanovio.logplatform.service.EsArchiveFileService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class EsArchiveFileServiceImpl implements EsArchiveFileService {

    private static final Logger log = LoggerFactory.getLogger(EsArchiveFileServiceImpl.class);


    @Lazy
    @Autowired
    EsMonitorConfig esMonitorConfig;

    @Override
    public String checkWeek() {
        return esMonitorConfig.checkEsWeek();
    }

    @Override
    public String checkSize() {
        return esMonitorConfig.checkEsSize();
    }

    @Override
    public String checkFileWeek() {
        // Each call passes a new, empty EsArchiveFilePo and puts "手动" (manual) in front of the
        // returned message.
        return "手动"+esMonitorConfig.checkFileWithWeek(new EsArchiveFilePo());
    }
}
