/*
 * Exposes three POST check endpoints under the ability context path plus /esArchiveFile. Each
 * takes no request body, calls one EsArchiveFileService check method and wraps that value in
 * RspBO.success.
 */
package com.quanovio.logplatform.controller;

import com.quanovio.logplatform.service.EsArchiveFileService;
import com.quanovio.portalcommon.model.bo.RspBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("${ability.context}/esArchiveFile")
@RestController
public class AbilityLogEsArchiveFileController {

    /**
     * Field-injected; each handler calls exactly one of its check methods.
     */
    @Autowired
    EsArchiveFileService esArchiveFileService;


    @PostMapping("/checkWeek")
    public RspBO checkWeek(){
        return RspBO.success(esArchiveFileService.checkWeek());
    }

    @PostMapping("/checkSize")
    public RspBO checkSize(){
        return RspBO.success(esArchiveFileService.checkSize());
    }

    @PostMapping("/checkFileWeek")
    public RspBO checkFileWeek(){
        return RspBO.success(esArchiveFileService.checkFileWeek());
    }

}
