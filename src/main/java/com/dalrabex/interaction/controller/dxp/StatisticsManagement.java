/*
 * Spring MVC controller with one GET endpoint that returns the Statistics records the repository
 * finds for the period between two timestamps, given as the from and to request parameters.
 */
package com.dalrabex.interaction.controller.dxp;

import com.dalrabex.interaction.repository.dxp.Statistics;
import com.dalrabex.interaction.repository.dxp.StatisticsRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class StatisticsManagement {
    @Autowired
    private StatisticsRepository statisticsRepository;

    @RequestMapping(value = "/rest/statistics", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<Statistics> hour(@RequestParam(name = "from") long fromTimestamp,
                                     @RequestParam(name = "to") long toTimestamp) {
        return statisticsRepository.findByPeriod(fromTimestamp, toTimestamp);
    }
}
