/*
 * Stand-in for the Bukkit API (not the real server): an online player, with the chat-component
 * sends of spigot() and Folia's per-entity scheduler.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    /** The client's language, such as en_us. */
    String getLocale();

    boolean isOnline();

    Spigot spigot();

    EntityScheduler getScheduler();

    interface Spigot {
        void sendMessage(BaseComponent... components);

        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
