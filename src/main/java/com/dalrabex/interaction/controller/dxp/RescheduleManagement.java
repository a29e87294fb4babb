/*
 * Lists reschedule entries one page at a time, oldest update time first, from the same repository
 * that the record controller saves to. It has no @Secured role, so under the application security
 * rules any fully authenticated user can call it.
 */
package com.dalrabex.interaction.controller.dxp;

import com.dalrabex.interaction.repository.dxp.RescheduleRecord;
import com.dalrabex.interaction.repository.dxp.RescheduleRecordRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RescheduleManagement {

    @Autowired private RescheduleRecordRepository rescheduleRecordRepository;

    @RequestMapping(value = "/rest/reschedule", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<RescheduleRecord> list(@RequestParam("page") int page, @RequestParam("size") int size) {
        return rescheduleRecordRepository.findAll(new PageRequest(page, size, new Sort(Sort.Direction.ASC, "updateTime")));
    }
}
