function plot_lines(x, y)
% Example function on the host stand-in's path.
plot(x, y, '-');
end
