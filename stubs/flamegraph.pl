#!/usr/bin/env perl
# Stand-in for flamegraph.pl, the script that FlameGraphUtils downloads and runs, written from
# that caller. It reads folded stacks ("frame;frame;frame count") on standard input and writes an
# SVG flame graph to standard output: one rectangle per frame, its width in proportion to its
# samples, its title naming the frame and its count, stacked by depth. --colors=java picks the
# palette that tells Java frames from others. It exits non-zero when no input line can be read.
use strict;
use warnings;

my $palette = 'hot';
for (@ARGV) { $palette = $1 if /^--colors=(\w+)$/; }

my (%samples, %children);
my ($total, $depth) = (0, 0);
while (my $line = <STDIN>) {
  next unless $line =~ /^(.+?)\s+(\d+)\s*$/;
  my ($stack, $count) = ($1, $2);
  my @frames = split /;/, $stack;
  my $path = '';
  for my $frame (@frames) {
    $children{$path}{"$path;$frame"} = 1;
    $path .= ";$frame";
    $samples{$path} += $count;
  }
  $total += $count;
  $depth = @frames if @frames > $depth;
}
die "flamegraph.pl: no folded stack could be read from the input\n" unless $total;

my ($width, $frameHeight) = (1200, 16);
my $height = $depth * $frameHeight;

sub escape {
  my $text = shift;
  $text =~ s/&/&amp;/g; $text =~ s/</&lt;/g; $text =~ s/>/&gt;/g; $text =~ s/"/&quot;/g;
  return $text;
}

sub color {
  my $name = shift;
  my $hash = 0;
  $hash = ($hash * 31 + ord) % 1000 for split //, $name;
  my $shade = $hash % 60;
  if ($palette eq 'java') {
    return "rgb(" . (50 + $shade) . ",190,50)" if $name =~ m{[./]};
    return "rgb(220," . (150 + $shade) . ",40)";
  }
  return "rgb(230," . (80 + $shade) . ",40)";
}

my @rects;
sub draw {
  my ($path, $x, $level) = @_;
  for my $child (sort keys %{ $children{$path} || {} }) {
    my $w = $samples{$child} / $total * $width;
    my ($name) = $child =~ /;([^;]*)$/;
    my $title = escape($name) . " ($samples{$child} samples)";
    push @rects, sprintf('<g><title>%s</title><rect x="%.2f" y="%d" width="%.2f" height="%d" '
      . 'fill="%s"/></g>', $title, $x, $height - ($level + 1) * $frameHeight, $w, $frameHeight - 1,
      color($name));
    draw($child, $x, $level + 1);
    $x += $w;
  }
}
draw('', 0, 0);

print qq{<?xml version="1.0" standalone="no"?>\n};
print qq{<svg xmlns="http://www.w3.org/2000/svg" width="$width" height="$height">\n};
print "$_\n" for @rects;
print "</svg>\n";
