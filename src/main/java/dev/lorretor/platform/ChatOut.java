/*
 * Turns styled text lines into chat output. Each segment becomes one coloured, styled component,
 * with optional click and hover events, and the lines are sent as components to players or as
 * plain text to any other sender.
 */
package dev.lorretor.platform;

import dev.lorretor.text.Line;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Renders {@link Line}s as (possibly clickable/hoverable) chat components. */
public final class ChatOut {
  private ChatOut() {}

  /**
   * Any tone without its own case, including future ones, renders white.
   */
  private static ChatColor color(Line.Tone t) {
    switch (t) {
      case GRAY:
        return ChatColor.GRAY;
      case DARK_GRAY:
        return ChatColor.DARK_GRAY;
      case AQUA:
        return ChatColor.AQUA;
      case GOLD:
        return ChatColor.GOLD;
      case YELLOW:
        return ChatColor.YELLOW;
      case GREEN:
        return ChatColor.GREEN;
      case RED:
        return ChatColor.RED;
      default:
        return ChatColor.WHITE;
    }
  }

  /** Builds components for one line; run ⇒ {@link ClickEvent} RUN_COMMAND, copy ⇒ COPY_TO_CLIPBOARD. */
  static BaseComponent[] components(Line line) {
    // One component per segment, in segment order, with no shared parent component.
    BaseComponent[] out = new BaseComponent[line.segments.size()];
    for (int i = 0; i < out.length; i++) {
      Line.Segment s = line.segments.get(i);
      TextComponent c = new TextComponent(s.text);
      c.setColor(color(s.tone));
      c.setBold(s.bold);
      c.setItalic(s.italic);
      if (s.runCommand != null) c.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, s.runCommand));
      // Set after the run action, so a segment with both keeps only the copy action, because
      // setClickEvent replaces the earlier event.
      if (s.copyText != null) c.setClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, s.copyText));
      if (s.hover != null)
        c.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(s.hover).create()));
      out[i] = c;
    }
    return out;
  }

  /** Sends lines: a player gets rich components, the console gets plain text. */
  public static void send(CommandSender to, List<Line> lines) {
    // Only players get component messages; the console and other senders get each line's plain()
    // text.
    if (to instanceof Player) {
      Player p = (Player) to;
      for (Line l : lines) p.spigot().sendMessage(components(l));
    } else {
      for (Line l : lines) to.sendMessage(l.plain());
    }
  }

  public static void send(CommandSender to, Line line) {
    if (to instanceof Player) ((Player) to).spigot().sendMessage(components(line));
    else to.sendMessage(line.plain());
  }

  /** Shows a short status text in the player's action bar. */
  public static void actionBar(Player p, String text) {
    // Sends the text as one uncoloured component to the action bar.
    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
  }
}
