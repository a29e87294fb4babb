/*
 * Serves GET /rest/server/status by returning whatever the static ServerStatusMaintainer.status()
 * yields as the response body. It holds no state of its own, and unlike the setting endpoints it
 * carries no @Secured role check.
 */
package com.dalrabex.interaction.controller.server;

import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.interaction.repository.setting.ServerStatus;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ServerStatusChecker
{
    @RequestMapping(value = "/rest/server/status", method = RequestMethod.GET)
    public
    @ResponseBody
    Iterable<ServerStatus> status()
    {
        return ServerStatusMaintainer.status();
    }
}
