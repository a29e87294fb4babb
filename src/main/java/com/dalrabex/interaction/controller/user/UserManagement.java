/*
 * Serves admin-only REST endpoints under /rest/user that create, update, delete, read and list
 * accounts, and keeps each user row in step with its authority rows. Authorities are stored as
 * separate rows keyed by username plus authority. Every write rebuilds those rows from the
 * request's list of strings, and every read folds them back into that list. Passwords are encoded
 * before saving and blanked before being returned. A duplicate or missing user raises an
 * exception, and the two handlers at the end turn it into an empty response with a status code.
 */
package com.dalrabex.interaction.controller.user;

import com.dalrabex.interaction.repository.setting.Authorities;
import com.dalrabex.interaction.repository.setting.AuthoritiesPK;
import com.dalrabex.interaction.repository.setting.AuthoritiesRepository;
import com.dalrabex.interaction.repository.setting.Users;
import com.dalrabex.interaction.repository.setting.UsersRepository;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class UserManagement {

    private static final Logger LOG = LoggerFactory.getLogger(UserManagement.class);

    @Autowired
    private UsersRepository usersRepository;

    @Autowired
    private AuthoritiesRepository authoritiesRepository;

    /**
     * Encodes incoming plain-text passwords, so only the encoded form is ever written by this
     * controller.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Only callers holding ROLE_ADMIN reach this method, and the same holds for every endpoint
     * below.
     */
    @Secured("ROLE_ADMIN")
    @RequestMapping(value = "/rest/user", method = RequestMethod.POST)
    @ResponseBody
    public void newUser(@RequestBody Users user) {
        // The username is the lookup key, so creating a user whose username is already taken goes
        // to the else branch instead of overwriting the stored row.
        if (!usersRepository.exists(user.getUsername())) {
            if (user.getAuthorities() != null) {
                List<Authorities> authorities = new ArrayList<Authorities>();
                // Each authority string becomes one row whose composite key is the username plus
                // that string, so user "u1" with ["ROLE_ADMIN","ROLE_USER"] yields two rows.
                user.getAuthorities().forEach(auth -> {
                    Authorities authBean = new Authorities();
                    AuthoritiesPK pk = new AuthoritiesPK();
                    pk.setAuthority(auth);
                    pk.setUsername(user.getUsername());
                    authBean.setAuthorities(pk);
                    authorities.add(authBean);
                });
                // Authority rows are saved before the user row, inside the same existence check.
                authoritiesRepository.save(authorities);
            }
            // A null password is saved unchanged; a non-null one is replaced by its encoded form
            // before saving.
            if (user.getPassword() != null) {
                user.setPassword(passwordEncoder.encode(user.getPassword()));
            }
            usersRepository.save(user);
        } else {
            LOG.warn("User {} exists already, create user failed.", user.getUsername());
            // The found() handler maps this to HTTP 302 with an empty body.
            throw new EntityExistsException();
        }
    }

    @Secured("ROLE_ADMIN")
    @RequestMapping(value = "/rest/user", method = RequestMethod.PUT)
    @ResponseBody
    public void updateUser(@RequestBody Users user) {
        if (usersRepository.exists(user.getUsername())) {
            // All existing authority rows go first, so any authority missing from the request is
            // dropped, and a null list leaves the user with none.
            authoritiesRepository.delete(authoritiesRepository.findByUsername(user.getUsername()));
            if (user.getAuthorities() != null) {
                List<Authorities> authorities = new ArrayList<Authorities>();
                user.getAuthorities().forEach(auth -> {
                    Authorities authBean = new Authorities();
                    AuthoritiesPK pk = new AuthoritiesPK();
                    pk.setAuthority(auth);
                    pk.setUsername(user.getUsername());
                    authBean.setAuthorities(pk);
                    authorities.add(authBean);
                });
                authoritiesRepository.save(authorities);
            }
            if (user.getPassword() != null) {
                user.setPassword(passwordEncoder.encode(user.getPassword()));
            } else {
                // With no new password, the stored hash is copied over, because save writes the
                // whole object and would otherwise persist a null password.
                Users original = usersRepository.findOne(user.getUsername());
                user.setPassword(original.getPassword());
            }
            usersRepository.save(user);
        } else {
            LOG.warn("User {} doesn't exist, update user failed.", user.getUsername());
            throw new EntityNotFoundException();
        }
    }

    @Secured("ROLE_ADMIN")
    @RequestMapping(value = "/rest/user/{username}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteUser(@PathVariable("username") String username) {
        if (usersRepository.exists(username)) {
            // The user's authority rows are removed before the user row itself.
            authoritiesRepository.delete(authoritiesRepository.findByUsername(username));
            usersRepository.delete(username);
        } else {
            LOG.warn("User {} doesn't exist, delete user failed.", username);
            throw new EntityNotFoundException();
        }
    }

    @Secured("ROLE_ADMIN")
    @RequestMapping(value = "/rest/user/{username}", method = RequestMethod.GET)
    @ResponseBody
    public Users getUser(@PathVariable("username") String username) {
        if (usersRepository.exists(username)) {
            Users users = usersRepository.findOne(username);
            // Converts the authority rows back into plain strings so the response has the same
            // shape that newUser and updateUser accept.
            List<Authorities> authorities = authoritiesRepository.findByUsername(username);
            if (authorities != null) {
                List<String> auths = new ArrayList<String>();
                authorities.forEach(auth -> {
                    auths.add(auth.getAuthorities().getAuthority());
                });
                users.setAuthorities(auths);
            }
            // The password is blanked on the returned object, so the stored hash is never sent
            // back to the client.
            users.setPassword(null);
            return users;
        } else {
            LOG.warn("User {} doesn't exist, delete user failed.", username);
            throw new EntityNotFoundException();
        }
    }

    @Secured("ROLE_ADMIN")
    @RequestMapping(value = "/rest/user", method = RequestMethod.GET)
    @ResponseBody
    public Iterable<Users> listUser() {
        // Users are returned in ascending username order, and each one's password is nulled before
        // the list goes out.
        Iterable<Users> users = usersRepository.findAll(new Sort(Sort.Direction.ASC, "username"));
        users.forEach(user -> {
            user.setPassword(null);
        });
        return users;
    }

    /**
     * Turns EntityExistsException from any handler method here into HTTP 302 with an empty body.
     */
    @ResponseStatus(HttpStatus.FOUND)
    @ExceptionHandler({EntityExistsException.class})
    public void found() {
    }

    /**
     * Turns EntityNotFoundException from update, delete or get into HTTP 404 with an empty body.
     */
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler({EntityNotFoundException.class})
    public void notFound() {
    }

}
