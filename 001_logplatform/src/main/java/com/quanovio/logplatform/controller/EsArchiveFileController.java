/*
 * Exposes three POST endpoints under /esArchiveFile, each of which runs one check in the
 * archive-file service and returns that check's string result inside a success response.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.service.EsArchiveFileService;
import com.quanovio.portalcommon.model.bo.RspBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/esArchiveFile")
@RestController
public class EsArchiveFileController {

    @Autowired
    EsArchiveFileService esArchiveFileService;

    @PostMapping("/checkWeek")
    public RspBO checkWeek(){
        // The result is always wrapped as a success, and no error is mapped here, so any exception
        // from the service propagates out of the method.
        return RspBO.success(esArchiveFileService.checkWeek());
    }

    @PostMapping("/checkSize")
    public RspBO checkSize(){
        return RspBO.success(esArchiveFileService.checkSize());
    }

    /**
     * 手动控制超过设定周期的数据
     */
    @PostMapping("/checkFileWeek")
    public RspBO checkFileWeek(){
        return RspBO.success(esArchiveFileService.checkFileWeek());
    }
}
