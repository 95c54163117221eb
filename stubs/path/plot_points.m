function plot_points(x, y)
% Example function on the host stand-in's path.
plot(x, y, 'o');
end
