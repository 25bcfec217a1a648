/*
 * Implements the archive checks by handing each call to EsMonitorConfig and returning its String,
 * adding a manual prefix to the file check's result.
 */
package com.quanovio.logplatform.service.impl;

import com.quanovio.logplatform.config.EsMonitorConfig;
import com.quanovio.logplatform.model.po.EsArchiveFilePo;
import com.quanovio.logplatform.service.EsArchiveFileService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Service
@Primary
public class AbilityLogEsArchiveFileServiceImpl implements EsArchiveFileService {

    @Lazy
    @Autowired
    EsMonitorConfig esMonitorConfig;

    private static final Logger log = LoggerFactory.getLogger(AbilityLogEsArchiveFileServiceImpl.class);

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
        // Starts from an empty EsArchiveFilePo, and the prefix means manual.
        return "手动"+esMonitorConfig.checkFileWithWeek(new EsArchiveFilePo());
    }


}
